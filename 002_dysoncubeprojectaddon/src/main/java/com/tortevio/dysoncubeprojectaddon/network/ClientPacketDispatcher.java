package com.tortevio.dysoncubeprojectaddon.network;

import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.BiologicalHubScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.CosmicHeartRewardScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.CosmicMiningAE2Screen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.CosmicMiningHubScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.CosmicMiningHubSnapshotClientState;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.PrimordialQiChoiceScreen;

import net.minecraft.client.Minecraft;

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

    /** Opens the Primordial Qi choice; a prompt while one is open does not stack. */
    public static void handle(ClientboundPrimordialQiChoicePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ instanceof PrimordialQiChoiceScreen) return;
        minecraft.m_91152_(new PrimordialQiChoiceScreen(packet.qiCount));
    }

    /** Opens the reward choice of a complete Cosmic Heart batch. */
    public static void handle(ClientboundCosmicHeartRewardPacket packet) {
        Minecraft.m_91087_().m_91152_(
                new CosmicHeartRewardScreen(packet.appliedRewardCounts, packet.batchCountDisplay));
    }
}
