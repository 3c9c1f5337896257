package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import java.util.concurrent.atomic.AtomicLong;

/** Tracks a single pending request id; zero means no request is pending. */
final class SnapshotReturnTracker {
    private long pendingRequestId;

    /**
     * Starting a request replaces any pending id, so a late reply to an older request is no longer
     * accepted. For a non-negative sequence, wrapping at Long.MAX_VALUE to 1 keeps 0 free as the
     * "none" marker.
     */
    long begin(AtomicLong sequence) {
        pendingRequestId = sequence.updateAndGet(value -> value == Long.MAX_VALUE ? 1L : value + 1L);
        return pendingRequestId;
    }

    boolean acknowledge(long requestId) {
        // Only the current id clears the pending state. Once cleared, a repeated acknowledgement
        // of the same id returns false.
        if (pendingRequestId == 0L || pendingRequestId != requestId) {
            return false;
        }
        pendingRequestId = 0L;
        return true;
    }

    boolean isPending() {
        return pendingRequestId != 0L;
    }

    /** Returns the pending request id, or 0 when none is pending. */
    long currentRequestId() {
        return pendingRequestId;
    }
}
