/*
 * Intercepts creative-mode slot updates on the server. When DCPAttachments says a change to a cell
 * must be blocked, it drops the packet, calls m_150429_ on the player's menus and shows a
 * rate-limited warning.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerCreativeCellSafetyMixin {
    
    /**
     * Time of the last warning on this connection; starting at -40 lets a warning through at game
     * time 0, since 0 - (-40) = 40.
     */
    @Unique
    private long dcpAddon$lastCellSafetyWarning = -40L;
    
    @Inject(method = "handleSetCreativeModeSlot", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/game/ServerboundSetCreativeModeSlotPacket;getItem()Lnet/minecraft/world/item/ItemStack;"), cancellable = true)
    private void dcpAddon$protectCellContents(
            ServerboundSetCreativeModeSlotPacket packet, CallbackInfo callback) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).m_142253_();
        int slotIndex = packet.m_134561_();
        // Only slot indices from 1 up to the inventory menu's slot count are read; any other index
        // is compared against ItemStack.f_41583_.
        ItemStack currentStack = slotIndex >= 1 && slotIndex < player.f_36095_.f_38839_.size()
                ? player.f_36095_.m_38853_(slotIndex).m_7993_() : ItemStack.f_41583_;
        if (!DCPAttachments.blocksCreativeCellUpdate(currentStack, packet.m_134564_())) {
            return;
        }
        
        player.f_36095_.m_150429_();
        // The open menu gets the same call only when it is a different object from the inventory
        // menu.
        if (player.f_36096_ != player.f_36095_) {
            player.f_36096_.m_150429_();
        }
        long gameTime = player.m_284548_().m_46467_();
        // Allows at most one warning per 40 units of game time: with the last warning at 100, time
        // 120 stays silent and time 140 warns; a time below the stored value also warns.
        if (gameTime < dcpAddon$lastCellSafetyWarning
                || gameTime - dcpAddon$lastCellSafetyWarning >= 40L) {
            player.m_5661_(
                    Component.m_237115_("message.dysoncubeproject.cell_creative_safety"), true);
            dcpAddon$lastCellSafetyWarning = gameTime;
        }
        // Cancelling here, before getItem is called, stops the rest of the handler from applying
        // the packet.
        callback.cancel();
    }
}
