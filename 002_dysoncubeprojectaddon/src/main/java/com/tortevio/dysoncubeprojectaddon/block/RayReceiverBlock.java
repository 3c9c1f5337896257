/*
 * Binds the ray receiver block to its block entity: it creates a RayReceiverBlockEntity, routes
 * server ticks to that entity's tick method, and on use only tries to bind the receiver to the
 * player.
 */
package com.tortevio.dysoncubeprojectaddon.block;

import com.tortevio.dysoncubeprojectaddon.block.tile.RayReceiverBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The ray receiver controller: ticks its receiver on the server; using it binds it to the user's sphere. */
public class RayReceiverBlock extends Block implements EntityBlock {
    public RayReceiverBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RayReceiverBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so energy is collected and pushed only on the server.
        return level.f_46443_ ? null : (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof RayReceiverBlockEntity receiver) receiver.tick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client reports success without looking at the entity and leaves binding to the
        // server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // The && stops before bindTo when the entity is missing or of another kind. A receiver
        // that is already bound makes bindTo return false, so another player's use returns PASS.
        return level.m_7702_(pos) instanceof RayReceiverBlockEntity receiver && receiver.bindTo(player.m_20148_())
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
