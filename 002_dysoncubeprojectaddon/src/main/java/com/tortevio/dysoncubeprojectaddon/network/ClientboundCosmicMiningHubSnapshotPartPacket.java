/*
 * One slice of a cosmic mining hub snapshot sent to the client: dimension and the packed block
 * position identify the hub, requestId and snapshotId name the request and snapshot, and partIndex
 * of partCount places the slice. handleMessage hands the packet to ClientPacketDispatcher on the
 * main thread through enqueueWork.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;

import net.minecraftforge.network.NetworkEvent;

public final class ClientboundCosmicMiningHubSnapshotPartPacket extends Message {
    public String dimension;
    public long blockPos;
    public long requestId;
    public long snapshotId;
    public int partIndex;
    public int partCount;
    /**
     * Slice of the snapshot's JSON text; splitUtf keeps each slice at most MAX_UTF_LENGTH chars.
     */
    public String payload;

    public ClientboundCosmicMiningHubSnapshotPartPacket() {
        // Defaults give an empty dimension and snapshot id 0, which isValidPart rejects, so a part
        // still holding them is dropped by the assembler.
        this("", 0L, 0L, 0L, 0, 1, "");
    }

    public ClientboundCosmicMiningHubSnapshotPartPacket(String dimension, long blockPos, long requestId,
                                                        long snapshotId, int partIndex, int partCount,
                                                        String payload) {
        this.dimension = dimension;
        this.blockPos = blockPos;
        this.requestId = requestId;
        this.snapshotId = snapshotId;
        this.partIndex = partIndex;
        this.partCount = partCount;
        this.payload = payload;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> ClientPacketDispatcher.handle(this));
    }
}
