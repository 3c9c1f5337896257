package com.tortevio.dysoncubeprojectaddon.overhaul;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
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
