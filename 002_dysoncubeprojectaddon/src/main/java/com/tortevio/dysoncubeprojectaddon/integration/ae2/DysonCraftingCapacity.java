package com.tortevio.dysoncubeprojectaddon.integration.ae2;

/**
 * Pure capacity arithmetic shared by AE2 display and dispatcher mixins.
 *
 * <p>Dyson units report saturated capacities: Long.MAX_VALUE bytes of storage
 * and Integer.MAX_VALUE co-processors.</p>
 */
public final class DysonCraftingCapacity {
    private DysonCraftingCapacity() {}

    public static long reportStorage(long requestedBytes, boolean hasDysonStorage) {
        return hasDysonStorage ? Long.MAX_VALUE : requestedBytes;
    }

    public static int reportAcceleratorTotal(int acceleratorTotal, boolean hasDysonParallelism) {
        return hasDysonParallelism ? Integer.MAX_VALUE : acceleratorTotal;
    }

    /**
     * Negative values count as zero. For example, -5 gives 0 and Integer.MAX_VALUE gives
     * Integer.MAX_VALUE - 1.
     */
    public static int coProcessorsBeforeAllowanceIncrement(int aggregateDeficit) {
        int bounded = Math.max(0, aggregateDeficit);
        // Keeps a later "+ 1" allowance increment from overflowing.
        return bounded == Integer.MAX_VALUE ? Integer.MAX_VALUE - 1 : bounded;
    }

    /**
     * Converts a co-processor count into a parallel allowance of one more than
     * the count, saturating at Integer.MAX_VALUE.
     */
    public static int parallelAllowance(int aggregateDeficit) {
        int bounded = Math.max(0, aggregateDeficit);
        // For example, 0 gives 1 and 7 gives 8.
        return bounded == Integer.MAX_VALUE ? Integer.MAX_VALUE : bounded + 1;
    }

    /**
     * Computes the allowance remaining after already-dispatched tasks, never
     * below zero. Arithmetic is widened so large values cannot wrap.
     */
    public static int remainingParallelAllowance(int aggregateDeficit, int... reservedAllowance) {
        long remaining = parallelAllowance(aggregateDeficit);
        for (int reserved : reservedAllowance) {
            remaining -= Math.max(0, reserved);
        }
        return (int) Math.max(0L, remaining);
    }
}
