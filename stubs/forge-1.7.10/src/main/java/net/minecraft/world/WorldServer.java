// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.DimensionManager;

/** A server world; it registers itself with DimensionManager. */
public class WorldServer extends World {
    /** theChunkProviderServer */
    public final ChunkProviderServer field_73059_b;

    public WorldServer(MinecraftServer server, File saveDir, int dimension) {
        super(saveDir, dimension, false);
        File dir = func_72860_G().func_75765_b();
        field_73059_b = new ChunkProviderServer(super.func_72863_F(), new AnvilChunkLoader(dir == null ? new File(".") : dir));
        DimensionManager.setWorld(dimension, this);
    }

    @Override public ChunkProviderServer func_72863_F() { return field_73059_b; }

    /** saveAllChunks (only the saved data: blocks live in memory) */
    public void func_73044_a(boolean all, Object progress) throws MinecraftException {
        perWorldStorage.func_75744_a();
        if (field_72988_C != perWorldStorage) field_72988_C.func_75744_a();
    }
}
