/*
 * Limits dispatches per CPU to co-processors plus one, spread over a sliding window of four ticks.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.util.Arrays;

/** Dispatch budget counted over the last four ticks, scaled by co-processor count. */
public final class DysonCpuDispatchBudget {

    /**
     * Ring buffer of per-tick usage, indexed by tick & 3.
     */
    private final int[] history = new int[4];
    private long currentTick = Long.MIN_VALUE;

    public int remaining(final long tick, final int coProcessors) {

        advance(tick);
        // With 3 co-processors the window allows 4 operations; if 3 were used, 1 remains.
        long budget = Math.min(Integer.MAX_VALUE, Math.max(0, coProcessors) + 1L);
        for (final int used : history) budget -= used;
        return (int) Math.max(0L, budget);
    }

    public void record(final long tick, final int operations) {

        advance(tick);
        final int slot = (int) (tick & 3L);
        // addExact throws on int overflow.
        history[slot] = Math.addExact(history[slot], operations);
    }

    private void advance(final long tick) {

        if (tick == currentTick) return;
        // The first call, a tick going backwards, or a gap of four or more ticks clears the whole
        // window.
        if (currentTick == Long.MIN_VALUE || tick < currentTick || tick - currentTick >= history.length) {
            Arrays.fill(history, 0);
        } else {
            // From tick 10 to 12, this clears slots 3 and 0, the ticks that were skipped or are
            // being reused.
            for (long clear = 1L; clear <= tick - currentTick; clear++)
                history[(int) ((currentTick + clear) & 3L)] = 0;
        }
        currentTick = tick;
    }
}
