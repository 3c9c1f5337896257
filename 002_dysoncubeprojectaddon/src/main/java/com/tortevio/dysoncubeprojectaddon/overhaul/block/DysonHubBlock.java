/*
 * Creates a DysonHubBlockEntity for each placement and handles use itself instead of through the
 * shared interaction helper. When the block is replaced by a different block, the hub gives up its
 * ownership claim.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.DysonHubBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Dyson hub. The first player to use it becomes its owner; using it sends the hub screen to a
 * player allowed to use it. Breaking it gives up the owner's hub claim.
 */
public class DysonHubBlock extends Block implements EntityBlock {
    public DysonHubBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DysonHubBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // When f_46443_ is set, this reports success without reading or changing the hub.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.m_7702_(pos) instanceof DysonHubBlockEntity hub)) return InteractionResult.PASS;
        // The claim comes before the permission check, so an ownerless hub becomes the user's and
        // canUse then judges that user as its owner.
        if (hub.ownerUuid() == null) hub.setOwner(player.m_20148_());
        // A refused player gets PASS and no screen.
        if (!hub.canUse(player)) return InteractionResult.PASS;
        hub.openGui(serverPlayer);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Ownership is released only when the new state belongs to another block, so a state
        // change of the same block keeps the claim. The block entity is read here, before the
        // super call goes on with the removal.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof DysonHubBlockEntity hub) {
            hub.releaseOwnership();
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
