/*
 * Builds CosmicHeart state either fresh or by loading a CompoundTag shaped like a save. It then
 * drives activate, accept, sampleHits and settle, and checks progress, remaining needs, revision
 * and applied reward counts. PrimordialQi.gained and displayCount are checked the same way. Seeded
 * Random instances keep the sampled results repeatable between runs.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Random;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The Cosmic Heart and Primordial Qi rules the launches and the reward plan rest on. */
class CosmicHeartRulesTest {
    /**
     * 2.39e75 is a whole number, so toBigIntegerExact succeeds. Multiplying it by Long.MAX_VALUE
     * gives the scale that activate applies to every need.
     */
    private static final BigInteger FACTOR = new BigDecimal("2.39e75").toBigIntegerExact()
            .multiply(BigInteger.valueOf(Long.MAX_VALUE));

    /** A heart as a save holds it: a batch with its needs and deliveries, and applied counts per rule. */
    private static CosmicHeart heart(String batch, String needs, String delivered, String rule, String applied) {
        // Every value is stored as a string, and the same needs and deliveries are written for
        // both beams and sails.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("batch", batch);
        tag.m_128359_("requiredBeams", needs);
        tag.m_128359_("requiredSails", needs);
        tag.m_128359_("beams", delivered);
        tag.m_128359_("sails", delivered);
        CompoundTag rules = new CompoundTag();
        rules.m_128359_(rule, applied);
        tag.m_128365_("rules", rules);
        CosmicHeart heart = new CosmicHeart();
        heart.load(tag);
        return heart;
    }

    private static AbsoluteInteger[] plan(long... amounts) {
        // The plan holds one entry per Rule. Rules past the amounts given get 0.
        AbsoluteInteger[] plan = new AbsoluteInteger[CosmicHeart.Rule.values().length];
        for (int i = 0; i < plan.length; i++) {
            plan[i] = AbsoluteInteger.parse(Long.toString(i < amounts.length ? amounts[i] : 0));
        }
        return plan;
    }

    @Test
    void aBatchStartsFromIdleNeedingTheStarManyTimesOverAndTakesNoMoreThanItNeeds() {
        CosmicHeart heart = new CosmicHeart();
        // A multiplier of zero starts no batch.
        assertFalse(heart.activate(BigInteger.valueOf(125), BigInteger.valueOf(1000), BigInteger.ZERO));
        assertTrue(heart.activate(BigInteger.valueOf(125), BigInteger.valueOf(1000), BigInteger.TWO));
        assertEquals(1, heart.getRevision());
        // A heart that is already active refuses a second activation.
        assertFalse(heart.activate(BigInteger.ONE, BigInteger.ONE, BigInteger.ONE));
        // Beam need is 125 beams times 2 times FACTOR, which is 250 times FACTOR.
        BigInteger beams = FACTOR.multiply(BigInteger.valueOf(250));
        assertEquals("0 / " + beams, heart.getBeamProgressDisplay());
        heart.accept(beams, BigInteger.ONE);
        assertTrue(heart.isActive());
        // With beams complete and sails at 1 of 2000 times FACTOR, the progress reads 50 at six
        // decimal places.
        assertEquals(new BigDecimal("50.000000"), heart.getProgress());
        // The sails given are twice what is needed, and the extra beam is not taken, so nothing
        // remains of either.
        heart.accept(BigInteger.ONE, FACTOR.multiply(BigInteger.valueOf(4000)));
        assertTrue(heart.isComplete());
        assertArrayEquals(new BigInteger[]{BigInteger.ZERO, BigInteger.ZERO}, heart.remaining());
    }

    @Test
    void heartsAreWonFromTheUnlockOnAndSelfProbabilityRewardsRaiseTheChance() {
        Random random = new Random(1);
        // The loaded batch needs nothing, and the rule has been applied 9 times.
        CosmicHeart certain = heart("0", "0", "0", "SELF_PROBABILITY_X10", "9");
        // Of 20 wraps after 4,999,999,990, the eleven from 5,000,000,000 on count.
        BigInteger twenty = BigInteger.valueOf(20);
        assertEquals(BigInteger.valueOf(11), certain.sampleHits(BigInteger.valueOf(4_999_999_990L), twenty, random));
        // All 20 wraps from 4,999,999,000 lie below 5,000,000,000, so none of them count.
        assertEquals(BigInteger.ZERO, certain.sampleHits(BigInteger.valueOf(4_999_999_000L), twenty, random));
        CosmicHeart plain = new CosmicHeart();
        // With seed 1, 200,000,000 wraps from CosmicHeart.UNLOCK give 2 hearts.
        assertEquals(BigInteger.TWO, plain.sampleHits(CosmicHeart.UNLOCK, BigInteger.valueOf(200_000_000L), random));
    }

    @Test
    void aPlanMustCoverTheBatchAndClaimsTheSmallestAmountsFirst() {
        CosmicHeart heart = heart("10", "5", "5", "ALL_STAR_OUTPUT_X2", "3");
        long revision = heart.getRevision();
        // The plan totals 4 + 5 = 9, short of the batch of 10, so it is refused and the heart
        // stays complete.
        assertNull(heart.settle(plan(4, 5)));
        assertTrue(heart.isComplete());
        // From 8 and 5, the smaller 5 is claimed whole and the remaining 5 comes from the 8,
        // giving 5 and 5.
        assertArrayEquals(new BigInteger[]{BigInteger.valueOf(5), BigInteger.valueOf(5), BigInteger.ZERO,
                BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO}, heart.settle(plan(8, 5)));
        // The claimed amounts are added to the applied counts, and the 3 loaded for
        // ALL_STAR_OUTPUT_X2 keeps the third place.
        assertEquals("5;5;3;0;0;0;0", heart.getAppliedRewardCounts());
        assertFalse(heart.isComplete() || heart.isActive());
        // An idle heart has no batch to settle.
        assertNull(heart.settle(plan(10)));
        // Settling leaves the revision read after load unchanged.
        assertEquals(revision, heart.getRevision());
    }

    @Test
    void qiComesFromWrapsPastItsUnlockOnlyWhileTheOwnerIsOnline() {
        Random random = new Random(1);
        BigInteger before = BigInteger.valueOf(499_999);
        BigInteger after = BigInteger.valueOf(200_499_999);
        // 200,000,000 wraps from 499,999 give 1 with seed 1. A null Random, standing for an
        // offline owner, gives nothing.
        assertEquals(BigInteger.ONE, PrimordialQi.gained(before, after, random));
        assertEquals(BigInteger.ZERO, PrimordialQi.gained(before, after, null));
        // A range that ends at 499,999 gains nothing.
        assertEquals(BigInteger.ZERO, PrimordialQi.gained(BigInteger.ZERO, before, random));
        assertEquals("12345", PrimordialQi.displayCount(BigInteger.valueOf(12_345)));
        // At 1,234,567 the count switches to four decimals with an exponent, rounded: 1.234567
        // becomes 1.2346.
        assertEquals("1.2346E6", PrimordialQi.displayCount(BigInteger.valueOf(1_234_567)));
    }
}
