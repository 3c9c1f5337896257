/*
 * Checks the pure BigInteger rules that ejector settlement relies on. These are the clipping of a
 * wrap amount at the next boundary, the stage lookup and next threshold for a wrapped count, and
 * capacity doubling with its cap. It also checks how costs split between sails and beams at stage
 * 0.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

/** Settlement rules that the ejector tick rests on: stages, boundaries and capacity. */
class CelestialSettlementMathTest {
    /**
     * Shortens BigInteger.valueOf so the expected values stay readable.
     */
    private static BigInteger n(long value) {
        return BigInteger.valueOf(value);
    }

    @Test
    void wrapsStopAtTheNextBoundary() {
        // From 900 wrapped, an offer of 500 is cut to 100, which brings the total exactly to 1000.
        assertEquals(n(100), CelestialSettlementMath.stopAtBoundary(n(900), n(500)));
        assertEquals(n(7), CelestialSettlementMath.stopAtBoundary(n(0), n(7)));
        assertEquals(n(10).pow(20), CelestialSettlementMath.stopAtBoundary(n(6_000_000_000L), n(10).pow(20)));
    }

    @Test
    void stagesAndThresholdsFollowTheTable() {
        assertEquals(0, CelestialSettlementMath.stage(n(4_999)));
        assertEquals(1, CelestialSettlementMath.stage(n(5_000)));
        // 9e9 wrapped is still stage 7, and thresholds past 7e9 all point to 5e10.
        assertEquals(7, CelestialSettlementMath.stage(n(9_000_000_000L)));
        assertEquals(n(50_000), CelestialSettlementMath.nextThreshold(n(5_000)));
        assertEquals(n(50_000_000_000L), CelestialSettlementMath.nextThreshold(n(7_000_000_000L)));
        assertEquals(n(50_000_000_000L), CelestialSettlementMath.nextThreshold(n(30_000_000_000L)));
    }

    @Test
    void capacityDoublesPerEffectAndIsCapped() {
        assertEquals(n(100), CelestialSettlementMath.capacity(n(0), n(0)));
        // Capacity is 40000 for 50000 wrapped with two effects, and 1e9 for 2e10 with none.
        assertEquals(n(40_000), CelestialSettlementMath.capacity(n(50_000), n(2)));
        assertEquals(n(1_000_000_000L), CelestialSettlementMath.capacity(n(20_000_000_000L), n(0)));
        // 300000 doublings exceed any range, so the result must report itself as capped.
        assertTrue(CelestialSettlementMath.isCapacityCapped(CelestialSettlementMath.capacity(n(1), n(300_000))));
    }

    @Test
    void costsScaleSailsAndBeamsByTheStageMix() {
        BigInteger[] costs = CelestialSettlementMath.costs(n(0), 10, 3);
        // Stage 0 costs 100% at 1.0, so the result is in thousandths of whole items.
        assertEquals(BigInteger.ZERO, costs[1].mod(n(1000)));
        // The sail cost in whole items, rounded up after dividing by three, equals the beam cost:
        // for example 10 sails over 3 gives 4.
        assertEquals(costs[1].divide(n(1000)).add(n(2)).divide(n(3)), costs[0].divide(n(1000)));
    }
}
