// Stand-in for the Dyson Cube Project base mod (1.20.1): the ray receiver block, which runs its receiver's server tick.
package org.mob.dysoncubeproject.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.mob.dysoncubeproject.block.entity.RayReceiverBlockEntity;

/** The base mod's ray receiver: each server tick hands its block entity to {@link RayReceiverBlockEntity#serverTick}. */
public class RayReceiverBlock extends Block implements EntityBlock {
    /** The base mod's one ray receiver block. */
    public static final RayReceiverBlock RAY_RECEIVER = new RayReceiverBlock(BlockBehaviour.Properties.m_284310_());

    private final BlockEntityType<RayReceiverBlockEntity> type = BlockEntityType.Builder
            .<RayReceiverBlockEntity>m_155273_((pos, state) -> new RayReceiverBlockEntity(this.type, pos, state), this)
            .m_58966_(null);

    public RayReceiverBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return type.m_155264_(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return level.f_46443_ ? null : (tickLevel, pos, tickState, entity) -> {
            if (entity instanceof RayReceiverBlockEntity receiver) receiver.serverTick(tickLevel, pos, tickState, receiver);
        };
    }
}
