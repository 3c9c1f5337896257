package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

/**
 * Answers a reward request for a complete Cosmic Heart: the batch to distribute and the rewards
 * already applied per rule (";"-joined in CosmicHeart.Rule order). The client lists them in chat.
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
        context.enqueueWork(() -> {
            Player player = Minecraft.m_91087_().f_91074_;
            if (player == null) return;
            player.m_213846_(Component.m_237110_("gui.dysoncubeproject.cosmic_heart.reward.required",
                    batchCountDisplay));
            // Rules with nothing applied yet are left out, as the 001 reward screen did.
            String[] counts = appliedRewardCounts == null ? new String[0] : appliedRewardCounts.split(";", -1);
            for (int rule = 0; rule < counts.length; rule++) {
                if (counts[rule].isEmpty() || counts[rule].equals("0")) continue;
                player.m_213846_(Component.m_237110_("gui.dysoncubeproject.cosmic_heart.reward.applied",
                        Component.m_237115_("gui.dysoncubeproject.cosmic_heart.reward.rule." + rule), counts[rule]));
            }
        });
    }
}
