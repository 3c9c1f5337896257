package com.tortevio.dysoncubeprojectaddon.overhaul;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;

import java.math.BigInteger;

/**
 * The eight hierarchy levels reached by the number of wrapped stars, and the batch size each level
 * allows: how many stars one settlement may wrap at once. Every Cosmic Heart layer effect doubles
 * the batch, up to 10^65536.
 */
public final class UniverseHierarchy {
    /** In rank order; the names are sent to clients and become translation keys. */
    public enum Level {
        SINGLE_STAR, STAR_CLUSTER, GALAXY, STAR_RIVER, STAR_HUB, STAR_DOME, STAR_DOMAIN, STAR_UNIVERSE
    }

    /** Wrapped stars needed for each level, indexed by ordinal. */
    private static final long[] THRESHOLDS = {
            0L, 5_000L, 50_000L, 500_000L, 5_000_000L, 50_000_000L, 500_000_000L, 5_000_000_000L
    };
    /** Batch size of levels 0 to 6; the last level computes its own from the wrapped count. */
    private static final long[] MAX_BATCH = {
            100L, 1_000L, 10_000L, 100_000L, 1_000_000L, 10_000_000L, 100_000_000L
    };
    private static final int MAX_EXPONENT = 65_536;
    private static final BigInteger MAX = BigInteger.TEN.pow(MAX_EXPONENT);
    private static final BigInteger FIVE = BigInteger.valueOf(5L);
    /** 2^217706 already exceeds 10^65536, so more doublings than this always reach the cap. */
    private static final BigInteger MAX_DOUBLINGS = BigInteger.valueOf(217_706L);

    private UniverseHierarchy() {}

    public static Level getUnlockedLevel(AbsoluteInteger wrapped) {
        return Level.values()[stage(value(wrapped))];
    }

    /** The level's batch size doubled once per layer effect, never above 10^65536. */
    public static AbsoluteInteger effectiveBatchSize(AbsoluteInteger wrapped, AbsoluteInteger layers) {
        return AbsoluteInteger.parse(capacity(value(wrapped), value(layers)).toString());
    }

    /** The wrapped count at which the batch size next grows. */
    public static AbsoluteInteger nextBatchThreshold(AbsoluteInteger wrapped) {
        BigInteger count = value(wrapped);
        int stage = stage(count);
        if (stage + 1 < THRESHOLDS.length) return AbsoluteInteger.parse(Long.toString(THRESHOLDS[stage + 1]));
        // Past the table the next threshold is the next 5·10^k above the count: 7e9 and 3e10
        // both give 5e10.
        BigInteger threshold = BigInteger.TEN.pow(count.toString().length() - 1).multiply(FIVE);
        return AbsoluteInteger.parse((count.compareTo(threshold) < 0 ? threshold
                : threshold.multiply(BigInteger.TEN)).toString());
    }

    /** True once the batch size has reached the 10^65536 cap, so no threshold raises it further. */
    public static boolean isBatchSizeCapped(AbsoluteInteger wrapped, AbsoluteInteger layers) {
        return MAX.equals(capacity(value(wrapped), value(layers)));
    }

    private static BigInteger capacity(BigInteger wrapped, BigInteger layers) {
        int stage = stage(wrapped);
        BigInteger base;
        if (stage < MAX_BATCH.length) {
            base = BigInteger.valueOf(MAX_BATCH[stage]);
        } else {
            if (wrapped.compareTo(MAX.multiply(FIVE)) >= 0) return MAX;
            // Past the table the base is 10^k where 5·10^k <= wrapped < 5·10^(k+1), at least 10^9.
            int order = wrapped.toString().length() - 1;
            if (wrapped.compareTo(BigInteger.TEN.pow(order).multiply(FIVE)) < 0) order--;
            base = BigInteger.TEN.pow(Math.max(9, order));
        }
        if (layers.compareTo(MAX_DOUBLINGS) >= 0) return MAX;
        return base.shiftLeft(layers.intValueExact()).min(MAX);
    }

    /** Scans down from the top threshold; the first threshold is zero, so it always stops. */
    private static int stage(BigInteger wrapped) {
        int index = THRESHOLDS.length - 1;
        while (wrapped.compareTo(BigInteger.valueOf(THRESHOLDS[index])) < 0) index--;
        return index;
    }

    /** A missing count reads as zero. */
    private static BigInteger value(AbsoluteInteger count) {
        return count == null ? BigInteger.ZERO : new BigInteger(count.toCalculationString());
    }
}
