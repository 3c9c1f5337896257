/*
 * Sender and receiver rules for the chunked mining snapshot format: split serializes a snapshot to
 * JSON with Gson, cuts the text into pieces of at most MAX_UTF_LENGTH chars and wraps each in a
 * part packet, isValidPart checks incoming parts, and decode turns reassembled text back into a
 * snapshot.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class CosmicMiningHubSnapshotProtocol {
    /** Maximum length of the dimension and payload strings carried by a snapshot part. */
    public static final int MAX_UTF_LENGTH = 30_000;
    private static final Gson GSON = new Gson();
    /**
     * Shared counter whose incrementAndGet yields 1, 2, 3 and so on across all callers, meeting
     * the positive snapshot id rule.
     */
    private static final AtomicLong SNAPSHOT_IDS = new AtomicLong();

    private CosmicMiningHubSnapshotProtocol() {
    }

    public static List<ClientboundCosmicMiningHubSnapshotPartPacket> split(
        ClientboundOpenCosmicMiningHubPacket snapshot,
        String dimension
    ) {
        return split(snapshot, dimension, SNAPSHOT_IDS.incrementAndGet());
    }

    public static List<ClientboundCosmicMiningHubSnapshotPartPacket> split(
        ClientboundOpenCosmicMiningHubPacket snapshot,
        String dimension,
        long snapshotId
    ) {
        // Checks the dimension and snapshot id limits that isValidPart later applies to each part.
        if (dimension == null || dimension.isEmpty() || dimension.length() > MAX_UTF_LENGTH || snapshotId <= 0L) {
            throw new IllegalArgumentException("Invalid mining snapshot identity");
        }
        List<String> chunks = splitUtf(GSON.toJson(snapshot));
        List<ClientboundCosmicMiningHubSnapshotPartPacket> packets = new ArrayList<>(chunks.size());
        for (int index = 0; index < chunks.size(); index++) {
            packets.add(new ClientboundCosmicMiningHubSnapshotPartPacket(
                dimension,
                snapshot.blockPos,
                snapshot.requestId,
                snapshotId,
                index,
                chunks.size(),
                chunks.get(index)
            ));
        }
        return List.copyOf(packets);
    }

    static List<String> splitUtf(String value) {
        List<String> chunks = new ArrayList<>();
        int start = 0;
        while (start < value.length()) {
            // Example: 65000 chars give chunks of 30000, 30000 and 5000.
            int end = start + Math.min(MAX_UTF_LENGTH, value.length() - start);
            // A cut falling between a high and a low surrogate moves back one char so the pair
            // stays whole; that chunk then holds 29999 chars.
            if (end < value.length()
                && Character.isHighSurrogate(value.charAt(end - 1))
                && Character.isLowSurrogate(value.charAt(end))) {
                end--;
            }
            chunks.add(value.substring(start, end));
            start = end;
        }
        // Empty input still yields one empty chunk, so partCount is at least 1 as isValidPart
        // requires.
        if (chunks.isEmpty()) {
            chunks.add("");
        }
        return List.copyOf(chunks);
    }

    static ClientboundOpenCosmicMiningHubPacket decode(String encoded) {
        return GSON.fromJson(encoded, ClientboundOpenCosmicMiningHubPacket.class);
    }

    public static boolean isValidPart(ClientboundCosmicMiningHubSnapshotPartPacket part) {
        // Lengths count Java chars, not encoded bytes; requestId may be 0 here, while snapshotId
        // must be positive.
        return part.dimension != null && !part.dimension.isEmpty()
            && part.dimension.length() <= MAX_UTF_LENGTH
            && part.snapshotId > 0L && part.requestId >= 0L && part.partCount > 0
            && part.partIndex >= 0 && part.partIndex < part.partCount
            && part.payload != null
            && part.payload.length() <= MAX_UTF_LENGTH;
    }
}
