// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A player's connection on the server side: handles the packets the client sends. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer m_142253_() {
        return player;
    }

    public ServerPlayer getPlayer() {
        return m_142253_();
    }

    /** In creative mode, puts the packet's stack into the inventory-menu slot (1-45). */
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (!player.m_7500_()) return;
        int slot = packet.m_134561_();
        ItemStack stack = packet.getItem();
        if (slot >= 1 && slot < player.f_36095_.f_38839_.size() && stack.m_41613_() <= stack.m_41741_()) {
            player.f_36095_.m_38853_(slot).m_5852_(stack);
            player.f_36095_.m_38946_();
        }
    }
}
