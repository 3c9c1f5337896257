/*
 * Creates an OreProcessingHubBlockEntity for each placement and returns a ticker only when
 * f_46443_ is false. Use goes through BiologicalHubInteraction.useWithoutItem with a callback that
 * claims, checks and opens the hub. When the block is replaced by a different one, the hub
 * releases its ownership before the super call continues.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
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
 * The ore processing hub. Its block entity ticks on the server only; using the block claims an
 * ownerless hub and sends its screen to the player.
 */
public class OreProcessingHubBlock extends Block implements EntityBlock {
    public OreProcessingHubBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new OreProcessingHubBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The instanceof check lets the shared ticker ignore any other block entity it is given.
        return level.f_46443_ ? null : (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof OreProcessingHubBlockEntity hub) hub.tick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The callback reports whether a screen was sent. It returns false for a player that is
        // not a ServerPlayer, for a position without this hub, and for a refused player.
        return BiologicalHubInteraction.useWithoutItem(level.f_46443_, () -> {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !(level.m_7702_(pos) instanceof OreProcessingHubBlockEntity hub)) {
                return false;
            }
            // An ownerless hub is claimed by this user before canUse runs, so the first user can
            // open it.
            if (hub.ownerUuid() == null) hub.setOwner(player.m_20148_());
            if (!hub.canUse(player)) return false;
            hub.openGui(serverPlayer);
            return true;
        });
    }

    /** A hub that is broken or replaced gives up its ownership claim. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to a different block releases ownership. The entity is looked up while it
        // still exists, before super continues the removal.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof OreProcessingHubBlockEntity hub) {
            hub.releaseOwnership();
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
