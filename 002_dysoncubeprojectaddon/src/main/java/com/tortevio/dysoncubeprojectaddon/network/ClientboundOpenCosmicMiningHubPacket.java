package com.tortevio.dysoncubeprojectaddon.network;

/**
 * A full snapshot of one cosmic mining hub for its screens. It is never sent as it is: the hub
 * encodes it with CosmicMiningHubSnapshotProtocol into ClientboundCosmicMiningHubSnapshotPartPacket
 * parts, and the client rebuilds it from them. Lists are ';'-joined; amounts are display text.
 */
public final class ClientboundOpenCosmicMiningHubPacket {
    public long blockPos;
    /** 0 when the server opened the screen, else the id of the client request it answers. */
    public long requestId;

    /** The target: definition id, name, base planet type id, category; all "" without a target. */
    public String planetId = "";
    public String planetName = "";
    public String planetType = "";
    public String planetCategory = "";
    /** Initial mass in Earth masses and the share of it left, in percent. */
    public String planetMass = "0";
    public String remainingPercent = "0";
    public boolean running;
    /** Whether a new target may be chosen now (stopped, and not locked by drawn power). */
    public boolean canSelectTarget;
    public String status = "";
    public String laserPower = "1";
    public String laserEfficiency = "100";
    public String oreMode = "normal";
    public boolean gregTechAvailable;
    public String energySphere = "";
    public String availableEnergy = "0";
    public String workEnergy = "0";
    /** "id,amount" entries of the stored items and fluids. */
    public String itemAmounts = "";
    public String fluidAmounts = "";

    /** Ids of the stored items, then the items the target can still yield. */
    public String resourceItems = "";
    public String minedExportItems = "";
    /** Lightning tier ids the target makes, and "id,amount" entries of the stored lightning. */
    public String resourceLightning = "";
    public String lightningInventory = "";
    public String legacyLightningInventory = "0";
    /** Ids of the products held by connected ore processing hubs. */
    public String processedResourceItems = "";
    public String resourceFluids = "";
    public String fluidExportItems = "";
    /** Export rules, each "id,enabled,limit,transferred,cell". */
    public String ae2ItemRules = "";
    public String ae2ProcessedItemRules = "";
    public String ae2FluidRules = "";
    /** Encoded AE2StorageCellTarget entries the rules may be bound to. */
    public String ae2StorageCells = "";
    public boolean ae2TargetConnected;
    public int ae2LegacyTargetConflicts;
}
