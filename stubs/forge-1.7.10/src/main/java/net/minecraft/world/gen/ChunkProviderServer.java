// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world.gen;

import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.chunk.storage.IChunkLoader;

public class ChunkProviderServer implements IChunkProvider {
    /** currentChunkLoader */
    public IChunkLoader field_73247_e;
    private final IChunkProvider loaded;

    /** loaded: which chunks the world holds */
    public ChunkProviderServer(IChunkProvider loaded, IChunkLoader loader) {
        this.loaded = loaded;
        field_73247_e = loader;
    }

    @Override public boolean func_73149_a(int chunkX, int chunkZ) { return loaded.func_73149_a(chunkX, chunkZ); }
}
