/*
 * Opens the ore processing hub screen from a server packet: the parent screen is built at the
 * packet's block position and then filled straight away with the packet's data.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenOreProcessingHubPacket;

public final class OreProcessingHubLDLib2Screen extends OreProcessingHubScreen {
    public OreProcessingHubLDLib2Screen(ClientboundOpenOreProcessingHubPacket packet) {
        super(packet.blockPos);
        updateData(packet);
    }
}
