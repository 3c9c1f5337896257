package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * An action from a cosmic mining hub screen. The hub applies it and answers with a snapshot under
 * the same request id, so "refresh" is a plain resync.
 */
public final class ServerboundCosmicMiningHubPacket extends Message {
    public long blockPos;
    public String action;
    public String value;
    public int slot;
    public String amount;
    public long requestId;

    public ServerboundCosmicMiningHubPacket() {
        this(0L, "refresh", "", -1, "", 0L);
    }

    public ServerboundCosmicMiningHubPacket(long blockPos, String action, String value, int slot,
                                            String amount, long requestId) {
        this.blockPos = blockPos;
        this.action = action;
        this.value = value;
        this.slot = slot;
        this.amount = amount;
        this.requestId = requestId;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            BlockPos pos = BlockPos.m_122022_(blockPos);
            // Dropped beyond 8 blocks, in unloaded chunks, and for overlong text; the hub also
            // checks that the player may use it.
            if (player.m_20183_().m_123331_(pos) > 64.0 || !player.m_9236_().m_46805_(pos)
                    || action == null || action.length() > 64 || value == null || value.length() > 512
                    || amount == null || amount.length() > 256) return;
            if (player.m_9236_().m_7702_(pos) instanceof CosmicMiningHubBlockEntity hub && hub.canUse(player)) {
                hub.handleAction(player, action, value, slot, amount);
                hub.sendSnapshot(player, requestId);
            }
        });
    }
}
