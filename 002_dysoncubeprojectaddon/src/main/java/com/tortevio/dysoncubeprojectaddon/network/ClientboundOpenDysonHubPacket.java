/*
 * Carries every value the Dyson hub screen shows from the server to the client in a single
 * message. The sender fills the fields, through the full constructor or the empty one. On arrival
 * the packet hands itself to DCPUiBridge.openDysonHub on the client's main thread, where the
 * screen is opened or replaced from these fields alone. Most amounts travel as display or exact
 * text rather than numbers, so the client never recomputes them and only formats what it is given.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.tortevio.dysoncubeprojectaddon.client.DCPUiBridge;
import com.hrznstudio.titanium.network.Message;

import net.minecraftforge.network.NetworkEvent;

/**
 * Everything the Dyson hub screen shows, already worked out on the sender's side. Amounts are
 * plain strings that the screen formats in the player's chosen number mode.
 */
public class ClientboundOpenDysonHubPacket extends Message {
    /**
     * The star as text, handed to the screen unchanged; this class neither builds nor parses it.
     */
    public String serializedStar;
    /** The largest single sphere's power, in FE per tick. */
    public double totalPower;
    public long totalWrapped;
    public String totalWrappedExact;
    /** A UniverseHierarchy.Level name. */
    public String hierarchyLevel;
    public String hierarchyBatchDisplay;
    public String hierarchyNextThresholdDisplay;
    /**
     * Sent alongside the batch and threshold texts, so the screen gets the capped state as its own
     * flag rather than reading it out of those strings.
     */
    public boolean hierarchyBatchCapped;
    public boolean universeAwakened;
    public String darkMatterResonanceExact;
    public boolean cosmicHeartActive;
    /** Percent, 0 to 100. */
    public double cosmicHeartProgress;
    public boolean cosmicHeartComplete;
    public String cosmicHeartBatchDisplay;
    public String queuedCosmicHeartDisplay;
    /** "delivered / required". */
    public String cosmicHeartBeamDisplay;
    public String cosmicHeartSailDisplay;
    public String powerDisplay;
    public String storedEnergyDisplay;
    public String powerCalculation;
    public String storedEnergyCalculation;
    /** The hub's position (BlockPos.asLong), which the screen's energy source button names. */
    public long blockPos;

    /** Empty form the channel fills from the wire. */
    public ClientboundOpenDysonHubPacket() {
    }

    /**
     * Parameters follow the field order, and many adjacent ones are Strings, so two swapped
     * arguments still compile and quietly show the wrong values. blockPos is not a parameter: it
     * stays 0 unless the sender assigns it after construction.
     */
    public ClientboundOpenDysonHubPacket(String serializedStar, double totalPower, long totalWrapped,
                                         String totalWrappedExact, String hierarchyLevel,
                                         String hierarchyBatchDisplay, String hierarchyNextThresholdDisplay,
                                         boolean hierarchyBatchCapped, boolean universeAwakened,
                                         String darkMatterResonanceExact, boolean cosmicHeartActive,
                                         double cosmicHeartProgress, boolean cosmicHeartComplete,
                                         String cosmicHeartBatchDisplay, String queuedCosmicHeartDisplay,
                                         String cosmicHeartBeamDisplay, String cosmicHeartSailDisplay,
                                         String powerDisplay, String storedEnergyDisplay,
                                         String powerCalculation, String storedEnergyCalculation) {
        this.serializedStar = serializedStar;
        this.totalPower = totalPower;
        this.totalWrapped = totalWrapped;
        this.totalWrappedExact = totalWrappedExact;
        this.hierarchyLevel = hierarchyLevel;
        this.hierarchyBatchDisplay = hierarchyBatchDisplay;
        this.hierarchyNextThresholdDisplay = hierarchyNextThresholdDisplay;
        this.hierarchyBatchCapped = hierarchyBatchCapped;
        this.universeAwakened = universeAwakened;
        this.darkMatterResonanceExact = darkMatterResonanceExact;
        this.cosmicHeartActive = cosmicHeartActive;
        this.cosmicHeartProgress = cosmicHeartProgress;
        this.cosmicHeartComplete = cosmicHeartComplete;
        this.cosmicHeartBatchDisplay = cosmicHeartBatchDisplay;
        this.queuedCosmicHeartDisplay = queuedCosmicHeartDisplay;
        this.cosmicHeartBeamDisplay = cosmicHeartBeamDisplay;
        this.cosmicHeartSailDisplay = cosmicHeartSailDisplay;
        this.powerDisplay = powerDisplay;
        this.storedEnergyDisplay = storedEnergyDisplay;
        this.powerCalculation = powerCalculation;
        this.storedEnergyCalculation = storedEnergyCalculation;
    }

    /** Opens (or replaces) the hub screen on the client's main thread. */
    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        // handleMessage runs on the network thread, so the screen work is queued onto the client's
        // main thread through enqueueWork instead of touching the UI directly.
        context.enqueueWork(() -> DCPUiBridge.openDysonHub(this));
    }
}
