// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.util.Map;

/** A 16x16 column of a level; a view on the level's data. */
public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    /** The block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return level.blockEntitiesInChunk(x, z);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return m_62954_();
    }
}
