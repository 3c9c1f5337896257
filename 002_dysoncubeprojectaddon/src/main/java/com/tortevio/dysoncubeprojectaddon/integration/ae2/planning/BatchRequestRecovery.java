/*
 * Moves a stored batch request out of PREPARED or EXTRACTING once no transfer is in flight, and
 * leaves requests in any other state untouched.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import com.tortevio.dysoncubeprojectaddon.world.DysonBatchRequestSavedData;

/** Decides the next state of a batch request after extraction or on cancellation. */
public final class BatchRequestRecovery {
    private BatchRequestRecovery() {
    }

    public static DysonBatchRequestSavedData.Request afterExtraction(
            DysonBatchRequestSavedData.Request request
    ) {
        // Calling this while a transfer is in flight is an error. cancel, by contrast, just
        // returns the request unchanged.
        if (request.inFlight() != null) {
            throw new IllegalStateException("transfer still in flight");
        }
        if (request.state() != DysonBatchRequestSavedData.State.PREPARED
                && request.state() != DysonBatchRequestSavedData.State.EXTRACTING) {
            return request;
        }
        // A request is complete when escrow holds at least the required amount of every input. An
        // input absent from escrow counts as zero, and a request with no inputs counts as
        // complete.
        boolean complete = request.inputs().entrySet().stream()
                .allMatch(entry -> request.escrow()
                        .getOrDefault(entry.getKey(), CraftingQuantity.zero())
                        .compareTo(entry.getValue()) >= 0);
        return request.withState(complete
                ? DysonBatchRequestSavedData.State.OUTPUT_PENDING
                : DysonBatchRequestSavedData.State.REFUND_PENDING);
    }

    public static DysonBatchRequestSavedData.Request cancel(
            DysonBatchRequestSavedData.Request request
    ) {
        // An in-flight transfer blocks cancellation silently, and the caller gets the same request
        // back.
        if (request.inFlight() != null) {
            return request;
        }
        return request.state() != DysonBatchRequestSavedData.State.PREPARED
                && request.state() != DysonBatchRequestSavedData.State.EXTRACTING
                ? request
                : request.withState(DysonBatchRequestSavedData.State.REFUND_PENDING);
    }
}
