/*
 * Replaces the pattern provider's activation so that using the block opens the Dyson provider
 * menu, server side only and subject to AE2 permissions.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.util.DimensionalBlockPos;
import appeng.block.crafting.PatternProviderBlock;
import appeng.util.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Only onActivated is changed; everything else comes from AE2's pattern provider block.
 */
final class DysonPatternProviderBlock extends PatternProviderBlock {
    @Override
    public InteractionResult onActivated(
            Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack held,
            BlockHitResult hit) {
        // Passes when the block entity here is not a Dyson provider, leaving the interaction to
        // other handlers.
        if (!(level.m_7702_(pos) instanceof DysonPatternProviderBlockEntity provider)) {
            return InteractionResult.PASS;
        }
        // The client reports success without opening anything; the server opens the menu.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!Platform.hasPermissions(new DimensionalBlockPos(provider), player)) {
            return InteractionResult.FAIL;
        }
        if (player instanceof ServerPlayer server) {
            // The menu title is the translated block name, taken from its description id.
            DysonPatternProviderMenu.open(server, provider, Component.m_237115_(m_7705_()));
            return InteractionResult.CONSUME;
        }
        // A non-server player on the server side cannot be sent a menu, so the use fails.
        return InteractionResult.FAIL;
    }
}
