// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** Hands out the chunks of a level; all chunks count as loaded. */
public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return new LevelChunk(level, chunkX, chunkZ);
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return m_7131_(chunkX, chunkZ);
    }
}
