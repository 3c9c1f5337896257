/*
 * Binds the ejector block to its block entity: it creates an EMRailEjectorBlockEntity, routes
 * server ticks to that entity's tick method, and on use calls bindTo and then loadFrom, reporting
 * success if either one changed something.
 */
package com.tortevio.dysoncubeprojectaddon.block;

import com.tortevio.dysoncubeprojectaddon.block.tile.EMRailEjectorBlockEntity;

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

/**
 * The EM rail ejector controller: ticks its ejector on the server. Using it binds an unbound
 * ejector to the user's sphere and loads the beams and sails held in the main hand into it.
 */
public class EMRailEjectorBlock extends Block implements EntityBlock {
    public EMRailEjectorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new EMRailEjectorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so launching and settling run only on the server. The lambda
        // checks the entity's type because the ticker is returned for any type argument.
        return level.f_46443_ ? null : (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof EMRailEjectorBlockEntity ejector) ejector.tick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // A missing block entity, or one of another kind, passes the interaction on.
        if (!(level.m_7702_(pos) instanceof EMRailEjectorBlockEntity ejector)) return InteractionResult.PASS;
        // Binding runs before loading and for either hand, so a first use can both bind and load.
        // Using the off hand can still bind.
        boolean bound = ejector.bindTo(player.m_20148_());
        // Loading is limited to the main hand because loadFrom reads the inventory's selected
        // stack.
        boolean loaded = hand == InteractionHand.MAIN_HAND && ejector.loadFrom(player.m_150109_());
        // For example, an already bound ejector used with an empty main hand gives false for both,
        // and so returns PASS.
        return bound || loaded ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
