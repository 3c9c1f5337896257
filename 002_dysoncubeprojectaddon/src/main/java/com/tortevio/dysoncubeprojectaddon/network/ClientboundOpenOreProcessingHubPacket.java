package com.tortevio.dysoncubeprojectaddon.network;

import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.OreProcessingHubScreen;
import com.hrznstudio.titanium.network.Message;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.network.NetworkEvent;

/**
 * Ore processing hub state for the client: opens the hub screen, or refreshes it when it is open
 * for the same block. Amounts are display strings; rules and products are lists in tags.
 */
public final class ClientboundOpenOreProcessingHubPacket extends Message {
    private static final long serialVersionUID = 1L;
    public long blockPos;
    public long requestId;
    /** Rules changed by a bulk smelt-rule action, or -1 when none ran. */
    public int bulkChanged = -1;
    public String status = "no_source";
    public boolean linked;
    public String parallelLevel = "0";
    public String outputLevel = "0";
    public String energyLevel = "0";
    public String parallelCapacity = "1";
    public String outputMultiplier = "1";
    public String energyPerInput = "0";
    public String upgradePoints = "0";
    public String purchasedPoints = "0";
    public String purchaseCost = "0";
    /** Echoed back with "buy" so a repeated click buys nothing. */
    public long purchaseRevision;
    public boolean purchaseAffordable;
    public String availableEnergy = "0";
    public String pending = "0";
    public String lastBatch = "0";
    public String lastEnergy = "0";
    public String totalProcessed = "0";
    /** "rows": {id, stock, rule = "MODE,limit,processed"}, "count": all rule rows. */
    public CompoundTag rules = new CompoundTag();
    /** "rows": {id, amount}, "count": all products. */
    public CompoundTag products = new CompoundTag();
    /** The inserted processing cell stack, empty when none. */
    public CompoundTag processingCell = new CompoundTag();

    public ClientboundOpenOreProcessingHubPacket() {
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> OreProcessingHubScreen.receive(this));
    }
}
