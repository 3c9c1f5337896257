package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;
import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The reward plan chosen on the Cosmic Heart reward screen: one amount per rule in Rule order,
 * joined by ";" (CosmicHeartRewardPlanCodec's format).
 */
public class ServerboundCosmicHeartRewardPlanPacket extends Message {
    public String plan;

    public ServerboundCosmicHeartRewardPlanPacket() {
        this("");
    }

    public ServerboundCosmicHeartRewardPlanPacket(String plan) {
        this.plan = plan;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) DysonCubeProject.settleCosmicHeartSelection(player, plan);
        });
    }
}
