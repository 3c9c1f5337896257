// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block position in a given level. */
public final class DimensionalBlockPos {
    private final Level level;
    private final BlockPos pos;

    public DimensionalBlockPos(BlockEntity blockEntity) {
        this(blockEntity.m_58904_(), blockEntity.m_58899_());
    }

    public DimensionalBlockPos(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }
}
