package com.tortevio.dysoncubeprojectaddon.network;

import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.BiologicalHubScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.CosmicMiningAE2Screen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.CosmicMiningHubScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.CosmicMiningHubSnapshotClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Client side of the server-to-client packets: each is handed to the screen it belongs to. Kept
 * apart from the packets so the server never loads the client screen classes.
 */
public final class ClientPacketDispatcher {
    /** Gathers the parts of a hub snapshot the server sent unasked (request id 0), to open it. */
    private static CosmicMiningHubSnapshotClientState opening;

    private ClientPacketDispatcher() {
    }

    /**
     * Answers to a request go to the open mining screen of that hub; an unasked snapshot opens the
     * hub screen once all its parts are in.
     */
    public static void handle(ClientboundCosmicMiningHubSnapshotPartPacket packet) {
        if (!CosmicMiningHubSnapshotProtocol.isValidPart(packet)) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (packet.requestId != 0L) {
            if (minecraft.f_91080_ instanceof CosmicMiningAE2Screen screen && screen.getBlockPos() == packet.blockPos) {
                screen.acceptSnapshotPart(packet);
            } else if (minecraft.f_91080_ instanceof CosmicMiningHubScreen screen
                    && screen.getBlockPos() == packet.blockPos) {
                screen.acceptSnapshotPart(packet);
            }
            return;
        }
        if (opening == null || !opening.matches(packet.dimension, packet.blockPos)) {
            opening = new CosmicMiningHubSnapshotClientState(packet.dimension, packet.blockPos);
        }
        ClientboundOpenCosmicMiningHubPacket snapshot = opening.accept(packet);
        if (snapshot != null) {
            CosmicMiningHubScreen screen = new CosmicMiningHubScreen(opening, snapshot);
            opening = null;
            minecraft.m_91152_(screen);
        }
    }

    /**
     * An open screen of the same hub takes the data (answers only for its latest request); an
     * unasked snapshot opens a new screen.
     */
    public static void handle(ClientboundOpenBiologicalHubPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof BiologicalHubScreen screen && screen.getBlockPos() == packet.blockPos) {
            if (packet.requestId == 0L) screen.updateData(packet);
            else screen.acceptResponse(packet);
            return;
        }
        if (packet.requestId != 0L) return;
        BiologicalHubScreen screen = new BiologicalHubScreen(packet.blockPos, packet.processing);
        screen.updateData(packet);
        minecraft.m_91152_(screen);
    }

    /** There is no choice screen in this version, so the offered qi count is shown on the action bar. */
    public static void handle(ClientboundPrimordialQiChoicePacket packet) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.m_5661_(Component.m_237110_("message.dysoncubeproject.primordial_qi.choice", packet.qiCount), true);
        }
    }
}
