package com.tortevio.dysoncubeprojectaddon.overhaul;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.StringJoiner;

import net.minecraft.nbt.CompoundTag;

/**
 * The server's Cosmic Heart batch, kept with the sphere progress: a batch is idle (zero), then
 * active until its beams and sails reach their requirements, then complete until its reward is
 * settled. It also counts the rewards applied so far, per rule.
 */
public final class CosmicHeart {
    /**
     * The reward rules. Ordinals index the applied counts and the reward vector; names are the
     * saved keys, so renaming loses saved counts.
     */
    public enum Rule {
        MULTIPLIER_BASE_X100,
        TOTAL_WRAPPED_PLUS_1M,
        ALL_STAR_OUTPUT_X2,
        RARE_STAR_PROBABILITY_X2,
        LAYER_UNLOCK_THRESHOLD_HALVE,
        ANTIMATTER_THRESHOLD_HALVE,
        SELF_PROBABILITY_X10
    }

    /** Hearts are won only by wraps counted from here on. */
    public static final BigInteger UNLOCK = BigInteger.valueOf(5_000_000_000L);
    /** One heart needs the current star's beams and sails this many times over. */
    private static final BigInteger STRUCTURE_FACTOR = new BigDecimal("2.39e75").toBigIntegerExact()
            .multiply(BigInteger.valueOf(Long.MAX_VALUE));
    private static final BigInteger MILLION = BigInteger.valueOf(1_000_000L);

    private final BigInteger[] applied = new BigInteger[Rule.values().length];
    private BigInteger batch = BigInteger.ZERO;
    private BigInteger requiredBeams = BigInteger.ZERO;
    private BigInteger requiredSails = BigInteger.ZERO;
    private BigInteger beams = BigInteger.ZERO;
    private BigInteger sails = BigInteger.ZERO;
    /** Bumped when a batch starts, so a reward choice made against an older batch is refused. */
    private long revision;

    public CosmicHeart() {
        Arrays.fill(applied, BigInteger.ZERO);
    }

    public boolean isActive() {
        return batch.signum() > 0 && !isComplete();
    }

    public boolean isComplete() {
        return batch.signum() > 0 && beams.equals(requiredBeams) && sails.equals(requiredSails);
    }

    public long getRevision() {
        return revision;
    }

    public AbsoluteInteger getBatchCountExact() {
        return exact(batch);
    }

    public String getBatchCountDisplay() {
        return batch.toString();
    }

    /**
     * Starts a batch of {@code count} hearts from idle, needing the star's beams and sails
     * STRUCTURE_FACTOR times per heart; the revision moves on, so choices made for an older batch
     * are refused. False when a batch is active or complete, or for a count or need of zero.
     */
    public boolean activate(BigInteger starBeams, BigInteger starSails, BigInteger count) {
        if (batch.signum() != 0 || count.signum() <= 0 || starBeams.signum() <= 0 || starSails.signum() <= 0) {
            return false;
        }
        BigInteger scale = STRUCTURE_FACTOR.multiply(count);
        batch = count;
        requiredBeams = starBeams.multiply(scale);
        requiredSails = starSails.multiply(scale);
        beams = BigInteger.ZERO;
        sails = BigInteger.ZERO;
        revision++;
        return true;
    }

    /** What an active batch still needs, {beams, sails}; nothing when it is not active. */
    public BigInteger[] remaining() {
        if (!isActive()) return new BigInteger[]{BigInteger.ZERO, BigInteger.ZERO};
        return new BigInteger[]{requiredBeams.subtract(beams), requiredSails.subtract(sails)};
    }

    /** Delivers beams and sails to an active batch, never past its need. */
    public void accept(BigInteger deliveredBeams, BigInteger deliveredSails) {
        if (!isActive()) return;
        beams = beams.add(deliveredBeams.max(BigInteger.ZERO)).min(requiredBeams);
        sails = sails.add(deliveredSails.max(BigInteger.ZERO)).min(requiredSails);
    }

    /**
     * Hearts won by {@code completed} wraps after {@code wrappedBefore}: each wrap counted from
     * UNLOCK on wins one with a chance of 1 in 10^8, ten times likelier per self-probability
     * reward (at most eight, which makes it certain).
     */
    public BigInteger sampleHits(BigInteger wrappedBefore, BigInteger completed, Random random) {
        BigInteger after = wrappedBefore.add(completed);
        if (completed.signum() <= 0 || after.compareTo(UNLOCK) < 0) return BigInteger.ZERO;
        BigInteger eligible = after.subtract(wrappedBefore.add(BigInteger.ONE).max(UNLOCK)).add(BigInteger.ONE);
        int boost = applied[Rule.SELF_PROBABILITY_X10.ordinal()].min(BigInteger.valueOf(8)).intValue();
        return sampleExpected(eligible, 1, BigInteger.TEN.pow(8 - boost).longValueExact(), random);
    }

    /**
     * The whole part of attempts × numerator / denominator, plus one more with the chance of the
     * rest: 250 attempts at 1/100 give 2, or 3 half the time.
     */
    static BigInteger sampleExpected(BigInteger attempts, long numerator, long denominator, Random random) {
        BigInteger[] exact = attempts.multiply(BigInteger.valueOf(numerator))
                .divideAndRemainder(BigInteger.valueOf(denominator));
        boolean extra = exact[1].signum() > 0
                && random.nextDouble() < exact[1].doubleValue() / denominator;
        return extra ? exact[0].add(BigInteger.ONE) : exact[0];
    }

    /**
     * Settles a complete batch with a reward vector in Rule order (as CosmicHeartRewardPlanCodec
     * reads it), which must cover the whole batch. The smallest amounts are claimed first, ties in
     * rule order, so any excess is cut from the largest: batch 10 with 5 and 8 claims 5 and 5.
     * The claims join the applied counts and the batch goes back to idle. Returns the claims per
     * rule, or null when the heart is not complete or the vector is short of the batch.
     */
    public BigInteger[] settle(AbsoluteInteger[] plan) {
        if (!isComplete() || plan == null || plan.length != applied.length) return null;
        BigInteger[] amounts = new BigInteger[plan.length];
        BigInteger total = BigInteger.ZERO;
        for (int i = 0; i < plan.length; i++) {
            amounts[i] = new BigInteger(plan[i].toCalculationString());
            total = total.add(amounts[i]);
        }
        if (total.compareTo(batch) < 0) return null;
        Integer[] order = new Integer[amounts.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparing((Integer index) -> amounts[index]).thenComparingInt(index -> index));
        BigInteger[] claimed = new BigInteger[amounts.length];
        BigInteger left = batch;
        for (int index : order) {
            claimed[index] = amounts[index].min(left);
            applied[index] = applied[index].add(claimed[index]);
            left = left.subtract(claimed[index]);
        }
        batch = requiredBeams = requiredSails = beams = sails = BigInteger.ZERO;
        return claimed;
    }

    /** Delivered and required beams as "delivered / required", plain digits for NumberUtils. */
    public String getBeamProgressDisplay() {
        return beams + " / " + requiredBeams;
    }

    public String getSolarPanelProgressDisplay() {
        return sails + " / " + requiredSails;
    }

    /** Layer effects won so far; each one doubles the hierarchy batch size. */
    public AbsoluteInteger getHierarchyEffectLayersExact() {
        return exact(applied[Rule.LAYER_UNLOCK_THRESHOLD_HALVE.ordinal()]);
    }

    /** The applied count of every rule in Rule order, joined by ";" (the reward vector format). */
    public String getAppliedRewardCounts() {
        StringJoiner joined = new StringJoiner(";");
        for (BigInteger count : applied) joined.add(count.toString());
        return joined.toString();
    }

    /**
     * A percent from 0 to 100, each material counting half, truncated to whole parts per million:
     * half the beams and no sails gives 25.
     */
    public BigDecimal getProgress() {
        if (batch.signum() == 0) return BigDecimal.ZERO;
        long ppm = partsPerMillion(beams, requiredBeams) + partsPerMillion(sails, requiredSails);
        return BigDecimal.valueOf(ppm, 6).multiply(BigDecimal.valueOf(50));
    }

    private static long partsPerMillion(BigInteger value, BigInteger limit) {
        return limit.signum() == 0 ? 1_000_000L : value.multiply(MILLION).divide(limit).longValueExact();
    }

    public void load(CompoundTag tag) {
        batch = readCount(tag, "batch");
        requiredBeams = readCount(tag, "requiredBeams");
        requiredSails = readCount(tag, "requiredSails");
        // Deliveries never exceed their requirement, and a batch without requirements is idle.
        beams = readCount(tag, "beams").min(requiredBeams);
        sails = readCount(tag, "sails").min(requiredSails);
        if (requiredBeams.signum() == 0 || requiredSails.signum() == 0) batch = BigInteger.ZERO;
        revision = tag.m_128454_("revision");
        CompoundTag rules = tag.m_128469_("rules");
        for (Rule rule : Rule.values()) applied[rule.ordinal()] = readCount(rules, rule.name());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("revision", revision);
        putCount(tag, "batch", batch);
        putCount(tag, "requiredBeams", requiredBeams);
        putCount(tag, "requiredSails", requiredSails);
        putCount(tag, "beams", beams);
        putCount(tag, "sails", sails);
        CompoundTag rules = new CompoundTag();
        for (Rule rule : Rule.values()) putCount(rules, rule.name(), applied[rule.ordinal()]);
        tag.m_128365_("rules", rules);
        return tag;
    }

    private static AbsoluteInteger exact(BigInteger value) {
        return AbsoluteInteger.parse(value.toString());
    }

    /** Counts are stored as decimal text; a missing or unreadable one reads as zero. */
    private static BigInteger readCount(CompoundTag tag, String key) {
        try {
            return new BigInteger(tag.m_128461_(key)).max(BigInteger.ZERO);
        } catch (NumberFormatException missing) {
            return BigInteger.ZERO;
        }
    }

    /** Zero is not written, so it round-trips as an absent key. */
    private static void putCount(CompoundTag tag, String key, BigInteger value) {
        if (value.signum() != 0) tag.m_128359_(key, value.toString());
    }
}
