/*
 * Lets a player claim the cosmic heart reward. On the server thread it reads the saved progress
 * for the player's level. If the heart is complete and its batch count is non-zero, it starts a
 * reward selection for that player and sends them the applied reward counts and the displayed
 * batch count. Otherwise the player gets a not-ready message in the action bar.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.overhaul.CosmicHeart;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.hrznstudio.titanium.network.Message;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundOpenCosmicHeartRewardPacket extends Message {
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(player.m_9236_());
            if (data == null) return;

            CosmicHeart heart = data.getCosmicHeart();
            // Both conditions must hold, so a complete heart with zero batches still reports not
            // ready.
            if (!heart.isComplete() || heart.getBatchCountExact().isZero()) {
                player.m_5661_(Component.m_237115_("message.dysoncubeproject.cosmic_heart.reward_not_ready"), true);
                return;
            }

            DysonCubeProject.beginCosmicHeartSelection(player);
            DysonCubeProject.sendTo(new ClientboundCosmicHeartRewardPacket(
                    heart.getAppliedRewardCounts(), heart.getBatchCountDisplay()
            ), player);
        });
    }
}
