// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Where a player's aim hit a block: the block and the face. */
public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos blockPos;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this.location = location;
        this.direction = direction;
        this.blockPos = blockPos;
    }

    public BlockPos m_82425_() {
        return blockPos;
    }

    public BlockPos getBlockPos() {
        return m_82425_();
    }

    /** The face that was hit. */
    public Direction m_82434_() {
        return direction;
    }

    /** The point that was hit. */
    public Vec3 m_82450_() {
        return location;
    }
}
