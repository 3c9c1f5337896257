package com.tortevio.dysoncubeprojectaddon.integration.botania;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

/**
 * The transfer loop knows nothing about the world, so any PoolLookup can feed it faces.
 */
final class ManaTransfer {
    /** A hub can touch at most one pool on each face in one call. */
    static final int MAX_POOLS = 6;
    /** Six pools taking at most {@link Integer#MAX_VALUE} mana each. */
    static final long MAX_PER_CALL = (long) Integer.MAX_VALUE * MAX_POOLS;

    private ManaTransfer() {
    }

    interface Pool {
        int getCurrentMana() throws ReflectiveOperationException;

        int getMaxMana() throws ReflectiveOperationException;

        void receiveMana(int amount) throws ReflectiveOperationException;
    }

    @FunctionalInterface
    interface PoolLookup {
        Pool find(int directionIndex) throws ReflectiveOperationException;
    }

    /**
     * Walks faces 0 to 5 and stops early once the request is used up. A failure on one face only
     * skips that face, and the result is the total that was accepted.
     */
    static BigNumber push(BigNumber requested, PoolLookup lookup) {
        long remaining = boundedRequest(requested);
        long accepted = 0L;
        if (lookup == null) {
            return new BigNumber(0L);
        }
        for (int i = 0; i < MAX_POOLS && remaining > 0L; i++) {
            try {
                Pool pool = lookup.find(i);
                if (pool == null) {
                    continue;
                }
                int before = pool.getCurrentMana();
                int maximum = pool.getMaxMana();
                // Negative or full pools are skipped, which also keeps the offer strictly
                // positive.
                if (before < 0 || maximum <= before) {
                    continue;
                }
                // With before >= 0, maximum - before is at most Integer.MAX_VALUE, so the cast
                // cannot overflow. For example, max 10,000, before 9,000 and remaining 5,000 give
                // an offer of 1,000.
                int offered = (int) Math.min(remaining, (long) maximum - before);
                long received = deliver(pool, before, offered);
                accepted += received;
                remaining -= received;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // A foreign or partly reloaded peer must not corrupt either the network or adjacent pools.
            }
        }
        return BigNumber.valueOf(accepted);
    }

    /**
     * Counts only the observed increase of the pool, even when delivery throws after the pool
     * already took part of the offer.
     */
    private static long deliver(Pool pool, int before, int offered) {
        try {
            pool.receiveMana(offered);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return observedCredit(pool, before, offered);
        }
        return observedCredit(pool, before, offered);
    }

    /**
     * The credit is the observed rise clamped to the range 0 to offered. If re-reading the pool
     * fails, the whole offer is counted as taken.
     */
    private static long observedCredit(Pool pool, int before, int offered) {
        try {
            return Math.min(offered, Math.max(0L, (long) pool.getCurrentMana() - before));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return offered;
        }
    }

    static long boundedRequest(BigNumber requested) {
        if (requested == null || requested.signum() <= 0) {
            return 0L;
        }
        // Requests at or above the per-call cap are clamped directly.
        if (requested.compareTo(BigNumber.valueOf(MAX_PER_CALL)) >= 0) {
            return MAX_PER_CALL;
        }
        return Math.max(0L, Math.min(MAX_PER_CALL, requested.quoteChunk(MAX_PER_CALL)));
    }
}
