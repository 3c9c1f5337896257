/*
 * Turns a wrapped count into a batch capacity, stage bounds and material costs, using BigInteger
 * and BigDecimal so values far past the long range stay exact. stage() picks one of eight bands,
 * and capacity, costs and nextThreshold index their tables by it. Past the last band, the results
 * are powers of ten taken from the count's decimal length. Costs scale by an expected-square
 * factor: each table row is a weight with a uniform range, and the weighted means of x² are
 * computed once into EARLY, LATE and ANTI when the class loads.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

final class CelestialSettlementMath {
    /**
     * Lower bounds of stages 0 to 7, ascending. stage() takes the last bound the count reaches,
     * and bound 0 stops that search for any non-negative count.
     */
    private static final long[] THRESHOLDS = {
            0, 5_000L, 50_000L, 500_000L, 5_000_000L, 50_000_000L, 500_000_000L,
            5_000_000_000L
    };
    /**
     * Batch sizes for stages 0 to 6 only; for stage 7, capacity derives its base from the count's
     * digits instead.
     */
    private static final int[] MAX_BATCH = {
            100, 1_000, 10_000, 100_000, 1_000_000, 10_000_000, 100_000_000
    };
    /**
     * Cost factor per outcome in tenths, paired by index with a CHANCES row of percentages that
     * sum to 100. The sum of products in costs is therefore in thousandths: stage 2 gives 85·10 +
     * 10·10 + 5·12 = 1010, i.e. 1.01×.
     */
    private static final int[] COST_TENTHS = {10, 10, 12, 15, 20, 30, 50, 100};
    private static final int[][] CHANCES = {
            {100}, {92, 8}, {85, 10, 5}, {78, 12, 7, 3}, {72, 12, 8, 5, 3},
            {65, 12, 9, 7, 5, 2}, {55, 12, 10, 8, 7, 5, 3},
            {45, 12, 10, 9, 8, 7, 5, 4}
    };
    /**
     * stopAtBoundary never steps past these, so the count lands exactly on each one; critical()
     * tests two of them.
     */
    private static final long[] BOUNDARIES = {
            1_000L, 3_000L, 5_000L, 10_000L, 50_000L, 500_000L, 5_000_000L,
            50_000_000L, 500_000_000L, 5_000_000_000L
    };
    private static final BigDecimal MILLION = BigDecimal.valueOf(1_000_000L);
    private static final int MAX_EXPONENT = 65_536;
    private static final BigInteger MAX = BigInteger.TEN.pow(MAX_EXPONENT);
    // Each entry: weight, minimum, maximum.
    private static final double[][] COMMON = {
            {60_000.0, 7.0e-1, 9.0e-1}, {50_000.0, 9.0e-1, 1.2e0},
            {30_000.0, 1.0e0, 1.4e0}, {25_000.0, 1.4e0, 2.1e0},
            {20_000.0, 2.1e0, 16.0}, {2_000.0, 6.0e-2, 8.0e-2},
            {2_000.0, 4.0e-2, 6.0e-2}, {1_000.0, 1.0e-2, 4.0e-2},
            {18_000.0, 9.0e-3, 2.0e-2}, {10_000.0, 1.4e-5, 2.9e-5},
            {1_000.0, 1.0e-14, 1.0e-14}, {1_000.0, 1.0e0, 1_000.0},
            {2_000.0, 1.0e2, 1_500.0}, {1_000.0, 1.0e-1, 1.5e-1},
            {1_000.0, 1.0e-2, 2.0e-2}, {2_000.0, 1.0e0, 10.0},
            {500.0, 0.0, 0.0}, {1_000.0, 1.0e1, 1.0e2}
    };
    private static final double[][] UNLOCKED = {
            {5_000.0, 7.2e-6, 1.4e-5}, {3_000.0, 1.3e-5, 4.2e-4},
            {2_000.0, 1_000.0, 1_000.0}, {500.0, 18_600.0, 18_600.0},
            {17_000.0, 0.0, 0.0}
    };
    private static final double[][] ANTIMATTER = {
            {15.0, 1.0e-1, 3.0e-1}, {8.0, 7.0e-1, 9.0e-1}, {6.0, 9.0e-1, 1.2e0},
            {4.0, 1.0e0, 1.4e0}, {3.0, 1.4e0, 2.1e0}, {3.0, 2.1e0, 16.0},
            {2.0, 16.0, 100.0}, {2.0, 9.0e-3, 2.0e-2}, {1.0, 1.4e-5, 2.9e-5},
            {1.0, 6.0e-2, 8.0e-2}, {1.0, 4.0e-2, 6.0e-2}, {1.0, 1.0e-2, 4.0e-2},
            {1.0, 7.2e-6, 1.4e-5}, {1.0, 1.3e-5, 4.2e-4},
            {1.0, 1.0e-14, 1.0e-14}
    };
    /**
     * Static fields initialise in textual order, so these three must stay below the tables and
     * MILLION they read. The ANTIMATTER weights total 50, so dividing by 50 makes ANTI their
     * weighted mean.
     */
    private static final BigDecimal EARLY = normalMean(false);
    private static final BigDecimal LATE = normalMean(true);
    private static final BigDecimal ANTI =
            weightedSquare(ANTIMATTER).divide(BigDecimal.valueOf(50), 24, RoundingMode.HALF_EVEN);

    private CelestialSettlementMath() {}

    /**
     * Stages 0 to 6 read MAX_BATCH. Stage 7 uses 10^order, one order lower when the leading digits
     * are below 5, and never below 10^9: 7e9 and 2e10 give 10^9, while 6e10 gives 10^10. The base
     * then doubles once per effect and is clamped to MAX.
     */
    static BigInteger capacity(BigInteger wrapped, BigInteger effects) {
        int stage = stage(wrapped);
        BigInteger base;
        if (stage < MAX_BATCH.length) base = BigInteger.valueOf(MAX_BATCH[stage]);
        else {
            if (wrapped.compareTo(MAX.multiply(BigInteger.valueOf(5))) >= 0) return MAX;
            int order = wrapped.toString().length() - 1;
            if (wrapped.compareTo(BigInteger.TEN.pow(order).multiply(BigInteger.valueOf(5))) < 0) order--;
            base = BigInteger.TEN.pow(Math.max(9, order));
        }
        // 2^217706 exceeds 10^65536, so any base shifted this far would exceed MAX anyway.
        // Returning early gives the same result and keeps intValueExact within int range.
        if (effects.compareTo(BigInteger.valueOf(217_706L)) >= 0) return MAX;
        return base.shiftLeft(effects.intValueExact()).min(MAX);
    }

    /**
     * Clips a request to the distance up to the first boundary above the count. For example, count
     * 900 with request 500 gives 100; from 5,000,000,000 on, the request is returned unchanged.
     */
    static BigInteger stopAtBoundary(BigInteger wrapped, BigInteger request) {
        for (long boundary : BOUNDARIES) {
            BigInteger distance = BigInteger.valueOf(boundary).subtract(wrapped);
            if (distance.signum() > 0) return request.min(distance);
        }
        return request;
    }

    static boolean critical(BigInteger wrapped) {
        return wrapped.equals(BigInteger.valueOf(1_000))
                || wrapped.equals(BigInteger.valueOf(5_000));
    }

    /**
     * Returns {beams, sails}, each multiplied by the stage's expected cost in thousandths. The
     * size factor is LATE from a count of 1,000 on and EARLY below that.
     */
    static BigInteger[] costs(BigInteger wrapped, int baseSails, int ratio) {
        int[] probability = CHANCES[stage(wrapped)];
        long costPermille = 0;
        for (int i = 0; i < probability.length; i++) {
            costPermille += probability[i] * COST_TENTHS[i];
        }
        BigDecimal mean = atLeast(wrapped, 1_000) ? LATE : EARLY;
        // Each threshold reached blends in one rare range by its weight per million, in this fixed
        // order. Every blend scales the mean built so far.
        if (atLeast(wrapped, 10_000)) {
            mean = mix(mean, square(1.6e-35, 1.6e-35), 50);
        }
        if (atLeast(wrapped, 3_000)) {
            mean = mix(mean, square(0.5, 2.5), 100);
        }
        if (atLeast(wrapped, 5_000)) mean = mix(mean, ANTI, 50);
        // The result is rounded up and never drops below one, so a baseSails of 0 still costs one
        // sail.
        BigInteger sails = mean.multiply(BigDecimal.valueOf(baseSails))
                .setScale(0, RoundingMode.CEILING).toBigIntegerExact().max(BigInteger.ONE);
        // Ceiling division: 7 sails at ratio 3 need (7 + 2) / 3 = 3 beams; ratio must be positive.
        BigInteger beams = sails.add(BigInteger.valueOf(ratio - 1L))
                .divide(BigInteger.valueOf(ratio));
        return new BigInteger[]{
                beams.multiply(BigInteger.valueOf(costPermille)),
                sails.multiply(BigInteger.valueOf(costPermille))
        };
    }

    static int stage(BigInteger wrapped) {
        int index = THRESHOLDS.length - 1;
        while (!atLeast(wrapped, THRESHOLDS[index])) index--;
        return index;
    }

    /**
     * Below stage 7 this returns the next table bound. Above it, the result is the next value of
     * the form 5·10^n: 7e9 and 2e10 both give 5e10.
     */
    static BigInteger nextThreshold(BigInteger wrapped) {
        int stage = stage(wrapped);
        if (stage + 1 < THRESHOLDS.length) return BigInteger.valueOf(THRESHOLDS[stage + 1]);
        int order = wrapped.toString().length() - 1;
        BigInteger threshold = BigInteger.TEN.pow(order).multiply(BigInteger.valueOf(5));
        return wrapped.compareTo(threshold) < 0 ? threshold
                : threshold.multiply(BigInteger.TEN);
    }

    static boolean isCapacityCapped(BigInteger capacity) {
        return MAX.equals(capacity);
    }

    static boolean atLeast(BigInteger wrapped, long threshold) {
        return wrapped.compareTo(BigInteger.valueOf(threshold)) >= 0;
    }

    /**
     * Weights are parts per million. The COMMON rows total 227,500. The two extra ranges add
     * 18,000 before unlock, or 11,000 plus the 27,500 UNLOCKED rows after it. The remaining
     * 754,500 or 734,000 goes to the 0.1–0.3 range.
     */
    private static BigDecimal normalMean(boolean unlocked) {
        BigDecimal sum = weightedSquare(COMMON)
                .add(square(16.0, 100.0).multiply(BigDecimal.valueOf(unlocked ? 10_000 : 15_000)))
                .add(square(10.0, 100.0).multiply(BigDecimal.valueOf(unlocked ? 1_000 : 3_000)));
        long otherWeight = weight(COMMON) + (unlocked ? 11_000 : 18_000);
        if (unlocked) {
            sum = sum.add(weightedSquare(UNLOCKED));
            otherWeight += weight(UNLOCKED);
        }
        sum = sum.add(square(0.1, 0.3)
                .multiply(BigDecimal.valueOf(1_000_000 - otherWeight)));
        return sum.divide(MILLION, 24, RoundingMode.HALF_EVEN);
    }

    private static long weight(double[][] entries) {
        long sum = 0;
        for (double[] entry : entries) sum += (long) entry[0];
        return sum;
    }

    private static BigDecimal weightedSquare(double[][] entries) {
        BigDecimal sum = BigDecimal.ZERO;
        for (double[] entry : entries) {
            sum = sum.add(square(entry[1], entry[2])
                    .multiply(BigDecimal.valueOf((long) entry[0])));
        }
        return sum;
    }

    /**
     * Mean of x² for x uniform on [min, max], computed as (a² + ab + b²) / 3 and kept to 30
     * places.
     */
    private static BigDecimal square(double min, double max) {
        BigDecimal a = BigDecimal.valueOf(min);
        BigDecimal b = BigDecimal.valueOf(max);
        return a.multiply(a).add(a.multiply(b)).add(b.multiply(b))
                .divide(BigDecimal.valueOf(3), 30, RoundingMode.HALF_EVEN);
    }

    /**
     * Weighted average in which the rare case has weight parts per million. A division by a
     * million always terminates, so the exact divide cannot throw.
     */
    private static BigDecimal mix(BigDecimal ordinary, BigDecimal rare, long weight) {
        BigDecimal chance = BigDecimal.valueOf(weight).divide(MILLION);
        return ordinary.multiply(BigDecimal.ONE.subtract(chance)).add(rare.multiply(chance));
    }
}
