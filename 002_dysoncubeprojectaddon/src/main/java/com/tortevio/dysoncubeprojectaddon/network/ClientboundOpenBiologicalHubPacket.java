/*
 * Carries a biological hub's state to the client as public fields: block position, target and
 * output choices, status and numeric values held as display strings, run and ascension flags, AE2
 * link details and a request id. The two full constructors fill most fields, while the rest keep
 * their initializers until assigned directly. toSnapshotTag and fromSnapshotTag turn a subset of
 * that state into a CompoundTag and back. handleMessage queues the packet for
 * ClientPacketDispatcher on the main thread.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.network.NetworkEvent;

public final class ClientboundOpenBiologicalHubPacket extends Message {
    private static final long serialVersionUID = 1L;
    public long blockPos;
    public boolean processing;
    public String selectedTarget;
    public String targetIds;
    public CompoundTag outputOptions;
    public int selectedOutput;
    public String status;
    public String energy;
    public String parallelLevel;
    public String outputLevel;
    public String energyLevel;
    public String outputCount;
    /**
     * No constructor takes these string values, so their initializers hold after every constructor
     * until a caller or fromSnapshotTag assigns them.
     */
    public String parallelCapacity = "1";
    public String outputMultiplier = "1";
    public String energyPerInput = "100000";
    public String energyPerFullBatch = "100000";
    public String upgradeCost = "0";
    public boolean running;
    public boolean ascensionUnlocked;
    public boolean ascension;
    /**
     * intervalTicks, jointBound, jointData and upgradeAffordable are likewise set by no
     * constructor and start at 0, false, an empty tag and false.
     */
    public int intervalTicks;
    public String ae2TargetDimension;
    public long ae2TargetPosition;
    public boolean ae2Connected;
    public boolean jointBound;
    /**
     * Neither snapshot method writes or reads jointData, so a packet rebuilt by fromSnapshotTag
     * always holds this empty tag.
     */
    public CompoundTag jointData = new CompoundTag();
    public long requestId;
    public boolean upgradeAffordable;

    public ClientboundOpenBiologicalHubPacket() {
        // Default chain: status starts as no_target, running as true and every numeric string as
        // 0; the call goes through the short constructor, which adds an empty outputOptions and
        // selectedOutput -1.
        this(0L, false, "", "", "no_target", "0", "0", "0", "0", "0", true, false, false,
                "", 0L, false, 0L);
    }

    public ClientboundOpenBiologicalHubPacket(long blockPos, boolean processing, String selectedTarget, String targetIds,
                                              String status, String energy, String parallelLevel, String outputLevel,
                                              String energyLevel, String outputCount, boolean running, boolean ascensionUnlocked,
                                              boolean ascension, String ae2TargetDimension, long ae2TargetPosition,
                                              boolean ae2Connected, long requestId) {
        // The short constructor takes ascensionUnlocked before ascension, while the full one takes
        // ascension first; the arguments here are swapped to match, so each value lands in its own
        // field, and any new parameter must respect both orders.
        this(blockPos, processing, selectedTarget, targetIds, new CompoundTag(), -1, status, energy,
                parallelLevel, outputLevel, energyLevel, outputCount, running, ascension,
                ascensionUnlocked, ae2TargetDimension, ae2TargetPosition, ae2Connected, requestId);
    }

    public ClientboundOpenBiologicalHubPacket(long blockPos, boolean processing, String selectedTarget, String targetIds,
                                              CompoundTag outputOptions, int selectedOutput, String status,
                                              String energy, String parallelLevel, String outputLevel,
                                              String energyLevel, String outputCount, boolean running, boolean ascension,
                                              boolean ascensionUnlocked, String ae2TargetDimension,
                                              long ae2TargetPosition, boolean ae2Connected, long requestId) {
        this.blockPos = blockPos;
        this.processing = processing;
        this.selectedTarget = selectedTarget;
        this.targetIds = targetIds;
        // A null outputOptions becomes a new empty tag; otherwise the field holds the result of
        // m_6426_ on the argument rather than the argument itself.
        this.outputOptions = outputOptions == null ? new CompoundTag() : outputOptions.m_6426_();
        this.selectedOutput = selectedOutput;
        this.status = status;
        this.energy = energy;
        this.parallelLevel = parallelLevel;
        this.outputLevel = outputLevel;
        this.energyLevel = energyLevel;
        this.outputCount = outputCount;
        this.running = running;
        this.ascensionUnlocked = ascensionUnlocked;
        this.ascension = ascension;
        this.ae2TargetDimension = ae2TargetDimension;
        this.ae2TargetPosition = ae2TargetPosition;
        this.ae2Connected = ae2Connected;
        this.requestId = requestId;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> ClientPacketDispatcher.handle(this));
    }

    public CompoundTag toSnapshotTag() {
        CompoundTag tag = new CompoundTag();
        // Each field is written under a key equal to its name; blockPos, requestId,
        // ae2TargetDimension, ae2TargetPosition and jointData are left out, so a snapshot tag
        // alone cannot restore them.
        tag.m_128379_("processing", this.processing);
        tag.m_128359_("selectedTarget", this.selectedTarget);
        tag.m_128359_("targetIds", this.targetIds);
        // Null-checked again because the public field can be reassigned after construction.
        tag.m_128365_("outputOptions", this.outputOptions == null ? new CompoundTag() : this.outputOptions.m_6426_());
        tag.m_128405_("selectedOutput", this.selectedOutput);
        tag.m_128359_("status", this.status);
        tag.m_128359_("energy", this.energy);
        tag.m_128359_("parallelLevel", this.parallelLevel);
        tag.m_128359_("outputLevel", this.outputLevel);
        tag.m_128359_("energyLevel", this.energyLevel);
        tag.m_128359_("outputCount", this.outputCount);
        tag.m_128379_("running", this.running);
        tag.m_128379_("ascensionUnlocked", this.ascensionUnlocked);
        tag.m_128379_("ascension", this.ascension);
        tag.m_128379_("ae2Connected", this.ae2Connected);
        tag.m_128359_("parallelCapacity", this.parallelCapacity);
        tag.m_128359_("outputMultiplier", this.outputMultiplier);
        tag.m_128359_("energyPerInput", this.energyPerInput);
        tag.m_128359_("energyPerFullBatch", this.energyPerFullBatch);
        tag.m_128359_("upgradeCost", this.upgradeCost);
        tag.m_128379_("upgradeAffordable", this.upgradeAffordable);
        tag.m_128405_("intervalTicks", this.intervalTicks);
        tag.m_128379_("jointBound", this.jointBound);
        return tag;
    }

    public static ClientboundOpenBiologicalHubPacket fromSnapshotTag(long blockPos, CompoundTag tag) {
        // blockPos comes from the caller, the AE2 dimension and position become empty and 0, and
        // requestId becomes 0, whatever the original packet held; the booleans follow the full
        // constructor's order, ascension before ascensionUnlocked.
        ClientboundOpenBiologicalHubPacket packet = new ClientboundOpenBiologicalHubPacket(
                blockPos,
                tag.m_128471_("processing"),
                tag.m_128461_("selectedTarget"),
                tag.m_128461_("targetIds"),
                tag.m_128469_("outputOptions"),
                tag.m_128451_("selectedOutput"),
                tag.m_128461_("status"),
                tag.m_128461_("energy"),
                tag.m_128461_("parallelLevel"),
                tag.m_128461_("outputLevel"),
                tag.m_128461_("energyLevel"),
                tag.m_128461_("outputCount"),
                tag.m_128471_("running"),
                tag.m_128471_("ascension"),
                tag.m_128471_("ascensionUnlocked"),
                "",
                0L,
                tag.m_128471_("ae2Connected"),
                0L);
        // Fields outside every constructor are assigned afterwards from the same keys, replacing
        // initializer defaults such as parallelCapacity 1 with whatever the tag holds.
        packet.parallelCapacity = tag.m_128461_("parallelCapacity");
        packet.outputMultiplier = tag.m_128461_("outputMultiplier");
        packet.energyPerInput = tag.m_128461_("energyPerInput");
        packet.energyPerFullBatch = tag.m_128461_("energyPerFullBatch");
        packet.upgradeCost = tag.m_128461_("upgradeCost");
        packet.upgradeAffordable = tag.m_128471_("upgradeAffordable");
        packet.intervalTicks = tag.m_128451_("intervalTicks");
        packet.jointBound = tag.m_128471_("jointBound");
        return packet;
    }
}
