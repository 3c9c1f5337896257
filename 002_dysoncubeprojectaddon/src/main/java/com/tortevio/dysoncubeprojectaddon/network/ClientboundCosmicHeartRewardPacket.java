package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;

import net.minecraftforge.network.NetworkEvent;

/**
 * Answers a reward request for a complete Cosmic Heart: the batch to distribute and the rewards
 * already applied per rule (";"-joined in CosmicHeart.Rule order). The client opens the reward
 * screen with them.
 */
public class ClientboundCosmicHeartRewardPacket extends Message {
    public String appliedRewardCounts;
    public String batchCountDisplay;

    public ClientboundCosmicHeartRewardPacket() {
        this("", "0");
    }

    public ClientboundCosmicHeartRewardPacket(String appliedRewardCounts, String batchCountDisplay) {
        this.appliedRewardCounts = appliedRewardCounts;
        this.batchCountDisplay = batchCountDisplay;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> ClientPacketDispatcher.handle(this));
    }
}
