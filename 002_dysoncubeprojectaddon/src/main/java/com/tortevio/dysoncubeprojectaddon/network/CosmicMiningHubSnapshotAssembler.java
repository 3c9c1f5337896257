/*
 * Rebuilds snapshots for one dimension and block position from their part packets on the client.
 * expectRequest sets the wanted request, then each part is fed to accept, which returns the
 * decoded snapshot only when the last missing part of the newest snapshot arrives. Parts from
 * other hubs, other requests or older snapshots are dropped, and discardParts resets the shared
 * buffer.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Rejects stale and malformed chunks before ever touching the reassembly buffer.
 */
public final class CosmicMiningHubSnapshotAssembler {
    private final String dimension;
    private final long blockPos;
    private final Map<Integer, String> parts = new HashMap<>();
    private long requestId;
    private long newestSnapshotId;
    private long assemblingSnapshotId;
    private int partCount;
    private long characterCount;

    public CosmicMiningHubSnapshotAssembler(String dimension, long blockPos, long snapshotFloor) {
        this.dimension = dimension;
        this.blockPos = blockPos;
        // Only snapshot ids strictly above the floor are assembled: an equal id passes the age
        // test but fails the assemblingSnapshotId check, which is still 0 here.
        this.newestSnapshotId = snapshotFloor;
    }

    public boolean matches(String dimension, long blockPos) {
        return this.dimension.equals(dimension) && this.blockPos == blockPos;
    }

    public long requestId() {
        return this.requestId;
    }

    public long newestSnapshotId() {
        return this.newestSnapshotId;
    }

    public void expectRequest(long requestId) {
        if (requestId <= 0L) {
            throw new IllegalArgumentException("Request id must be positive");
        }
        // Repeating the current request keeps any buffered parts; a new id clears them.
        if (this.requestId == requestId) {
            return;
        }
        this.requestId = requestId;
        discardParts();
    }

    public ClientboundOpenCosmicMiningHubPacket accept(ClientboundCosmicMiningHubSnapshotPartPacket part) {
        if (!CosmicMiningHubSnapshotProtocol.isValidPart(part) || !matches(part.dimension, part.blockPos)
                || part.requestId != this.requestId || part.snapshotId < this.newestSnapshotId) {
            return null;
        }
        // A newer snapshot replaces whatever was half-built, and its partCount becomes the count
        // every later part must match.
        if (part.snapshotId > this.newestSnapshotId) {
            discardParts();
            this.newestSnapshotId = part.snapshotId;
            this.assemblingSnapshotId = part.snapshotId;
            this.partCount = part.partCount;
        }
        // After a completed or discarded snapshot, assemblingSnapshotId is 0, so late parts with
        // the same id are ignored until a newer id arrives.
        if (this.assemblingSnapshotId != part.snapshotId) {
            return null;
        }
        if (this.partCount != part.partCount) {
            discardParts();
            return null;
        }
        // An identical duplicate is ignored; a differing payload for the same index clears the
        // buffer, which also drops the rest of that snapshot.
        String previous = this.parts.putIfAbsent(part.partIndex, part.payload);
        if (previous != null) {
            if (!previous.equals(part.payload)) {
                discardParts();
            }
            return null;
        }
        this.characterCount += part.payload.length();
        if (this.characterCount > Integer.MAX_VALUE) {
            discardParts();
            return null;
        }
        // Example: partCount 3 with parts arriving as 2, 0, 1; only the third call fills indexes 0
        // to 2 and goes on to join them in index order.
        if (this.parts.size() != this.partCount) {
            return null;
        }
        StringBuilder encoded = new StringBuilder((int) this.characterCount);
        for (int index = 0; index < this.partCount; index++) {
            encoded.append(this.parts.get(index));
        }
        discardParts();
        try {
            ClientboundOpenCosmicMiningHubPacket snapshot =
                CosmicMiningHubSnapshotProtocol.decode(encoded.toString());
            // A decoded snapshot is returned only if its own block position and request id agree
            // with this assembler; a JSON parse failure also yields null.
            return snapshot == null || snapshot.blockPos != this.blockPos
                || snapshot.requestId != this.requestId ? null : snapshot;
        } catch (JsonParseException exception) {
            return null;
        }
    }

    private void discardParts() {
        this.parts.clear();
        this.assemblingSnapshotId = 0L;
        this.partCount = 0;
        this.characterCount = 0L;
    }
}
