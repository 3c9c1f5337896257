/*
 * Tracks one machine's request for a snapshot that arrives in parts. beginRequest draws a new ID
 * from a counter shared by all instances and registers it with the assembler. Parts then go to
 * accept, which returns the assembled packet once the assembler yields one and clears the pending
 * ID. refreshRequest reuses an ID still pending instead of drawing a new one, while expectRequest
 * adopts an ID supplied by the caller.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.network.ClientboundCosmicMiningHubSnapshotPartPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.CosmicMiningHubSnapshotAssembler;

import java.util.concurrent.atomic.AtomicLong;

/** Client-side lifecycle for segmented cosmic-hub snapshot responses. */
public final class CosmicMiningHubSnapshotClientState {
    /**
     * Static, so IDs are unique across all client states in this process.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong();

    private final CosmicMiningHubSnapshotAssembler assembler;
    /**
     * 0 means no request is pending; the counter never issues 0.
     */
    private long pendingRequestId;

    public CosmicMiningHubSnapshotClientState(String dimension, long block) {
        this(dimension, block, 0L);
    }

    /** The snapshot floor is handed to the assembler for this machine. */
    public CosmicMiningHubSnapshotClientState(String dimension,
            long block,
            long acceptedSnapshotIdExclusive) {
        assembler = new CosmicMiningHubSnapshotAssembler(
                dimension, block, acceptedSnapshotIdExclusive);
    }

    public boolean matches(String dimension, long block) {
        return assembler.matches(dimension, block);
    }

    public long newestSnapshotId() {
        return assembler.newestSnapshotId();
    }

    static AtomicLong requestIds() {
        return REQUEST_IDS;
    }

    public long beginRequest() {
        // The counter starts at 0, so the first ID is 1, and at Long.MAX_VALUE it wraps to 1
        // rather than overflowing, so no zero or negative ID is ever issued.
        long requested = REQUEST_IDS.updateAndGet(value ->
                value == Long.MAX_VALUE ? 1L : value + 1L);
        assembler.expectRequest(requested);
        pendingRequestId = requested;
        return requested;
    }

    /** Reuses the pending request, or starts a new one when none is pending. */
    public long refreshRequest() {
        return pendingRequestId == 0L ? beginRequest() : pendingRequestId;
    }

    public void expectRequest(long requestId) {
        assembler.expectRequest(requestId);
        pendingRequestId = requestId;
    }

    public ClientboundOpenCosmicMiningHubPacket accept(
            ClientboundCosmicMiningHubSnapshotPartPacket packet) {
        ClientboundOpenCosmicMiningHubPacket snapshot = assembler.accept(packet);
        // A null result means the snapshot is still incomplete, so the pending ID is kept.
        if (snapshot != null) {
            pendingRequestId = 0L;
        }
        return snapshot;
    }
}
