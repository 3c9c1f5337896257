/*
 * Hands out a quantity in long-sized chunks. Each take asks the remaining quantity for a finite
 * batch of at most the maximum, keeps the remainder and returns the batch amount, until the
 * remaining quantity is zero.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.Objects;

/**
 * Enforces the finite AE2 API batch-count contract without letting callers
 * accidentally truncate Flux's exact large quantity.
 */
public final class FiniteBatchCursor {

    private CraftingQuantity remaining;

    public FiniteBatchCursor(CraftingQuantity requested) {
        remaining = Objects.requireNonNull(requested, "requested");
    }

    public CraftingQuantity remaining() {
        return remaining;
    }

    public boolean hasRemaining() {
        return !remaining.isZero();
    }

    public long take(long maximum) {
        CraftingQuantity.FiniteBatch batch = remaining.takeFiniteBatch(maximum);
        // An empty batch while quantity remains would never make progress, so it becomes a
        // PlanningFallback. An empty batch with nothing remaining simply returns its amount.
        if (batch.isEmpty() && hasRemaining()) {
            throw new PlanningFallback("Flux quantity cannot produce a finite API batch");
        }
        remaining = batch.remainder();
        return batch.amount();
    }
}
