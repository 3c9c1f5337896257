/*
 * Holds the saved state of one Cosmic Heart batch and settles it into per-rule counters. activate
 * fixes large beam and sail targets for a sphere, and accept adds delivered material until
 * complete() holds. settle then spends the batch on rules according to a parsed plan, records the
 * applied and leftover planned counts, and clears the batch. revision is incremented only in
 * activate, which lets settle refuse a plan built for an earlier batch. Counts are saved to NBT as
 * byte arrays, and zero is left unwritten.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;

import sonar.fluxnetworks.api.energy.BigNumber;

/** Server-side saved state for the Cosmic Heart batch. */
public final class CosmicHeart extends WorldSavedData {
    /**
     * Ordinals index applied and planned and fix the field order parsePlan reads, while NBT keys
     * use the names.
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

    public static final String ID = "dysoncubeproject_cosmic_heart";
    public static final BigInteger UNLOCK =
            BigInteger.valueOf(5_000_000_000L);
    private static final BigInteger STRUCTURE_FACTOR = new BigDecimal("2.39e75")
            .toBigIntegerExact().multiply(BigInteger.valueOf(Long.MAX_VALUE));
    private static final BigInteger MILLION = BigInteger.valueOf(1_000_000L);
    public static final int MAX_INPUT = 100_000;
    private static final int MAX_DIGITS = 4_971_500;
    private static final BigInteger ONE = BigInteger.ONE;
    private static final BigInteger ZERO = BigInteger.ZERO;

    /**
     * applied sums what settle has claimed per rule; planned holds the part of the last plan that
     * the batch could not cover.
     */
    private final BigInteger[] applied = counters();
    private final BigInteger[] planned = counters();
    private BigInteger batch = ZERO;
    private String sphereId = "";
    private BigInteger requiredBeams = ZERO;
    private BigInteger requiredSails = ZERO;
    private BigInteger beams = ZERO;
    private BigInteger sails = ZERO;
    private long revision;

    public CosmicHeart(String id) { super(id); }

    /**
     * Throws for a null world or when field_72995_K is set. Otherwise it returns the instance
     * stored under ID in field_72988_C, creating and registering one on first use.
     */
    public static CosmicHeart get(World world) {
        if (world == null || world.field_72995_K) {
            throw new IllegalArgumentException("Cosmic Heart needs a server world");
        }
        CosmicHeart loaded = (CosmicHeart) world.field_72988_C.func_75742_a(CosmicHeart.class, ID);
        if (loaded != null) return loaded;
        CosmicHeart created = new CosmicHeart(ID);
        world.field_72988_C.func_75745_a(ID, created);
        return created;
    }

    public BigInteger batch() { return batch; }
    public long revision() { return revision; }
    public String sphereId() { return sphereId; }
    public boolean active() { return batch.signum() > 0 && !complete(); }
    public boolean complete() {
        return batch.signum() > 0 && beams.equals(requiredBeams) && sails.equals(requiredSails);
    }
    public BigInteger requiredBeams() { return requiredBeams; }
    public BigInteger requiredSails() { return requiredSails; }
    public BigInteger beams() { return beams; }
    public BigInteger sails() { return sails; }
    public BigInteger applied(Rule rule) { return applied[rule.ordinal()]; }
    public BigNumber outputMultiplier() {
        return CelestialRules.powerOfTwo(applied(Rule.ALL_STAR_OUTPUT_X2));
    }
    public BigNumber antimatterMultiplier() {
        return CelestialRules.powerOfTwo(applied(Rule.ANTIMATTER_THRESHOLD_HALVE));
    }

    /**
     * Returns false while a batch exists, or when the target is empty or any amount is not
     * positive. As a result, a positive batch always has positive targets of normal × count ×
     * STRUCTURE_FACTOR.
     */
    public boolean activate(String target, BigInteger normalBeams, BigInteger normalSails,
                            BigInteger count) {
        if (batch.signum() != 0 || target.isEmpty() || count.signum() <= 0
                || normalBeams.signum() <= 0 || normalSails.signum() <= 0) return false;
        BigInteger scale = STRUCTURE_FACTOR.multiply(count);
        sphereId = target;
        batch = count;
        requiredBeams = normalBeams.multiply(scale);
        requiredSails = normalSails.multiply(scale);
        revision++;
        func_76185_a();
        return true;
    }

    /**
     * Does nothing unless active. Amounts must lie between zero and what is still owed, and
     * anything else throws. A zero delivery returns without calling func_76185_a.
     */
    public void accept(BigInteger acceptedBeams, BigInteger acceptedSails) {
        if (!active()) return;
        if (acceptedBeams.signum() < 0 || acceptedSails.signum() < 0
                || acceptedBeams.compareTo(requiredBeams.subtract(beams)) > 0
                || acceptedSails.compareTo(requiredSails.subtract(sails)) > 0) {
            throw new IllegalArgumentException("Invalid Cosmic Heart material debit");
        }
        if (acceptedBeams.signum() == 0 && acceptedSails.signum() == 0) return;
        beams = beams.add(acceptedBeams);
        sails = sails.add(acceptedSails);
        func_76185_a();
    }

    /**
     * Returns the mean of the two fill ratios as a percentage. For example, half the beams and all
     * the sails give (500,000 + 1,000,000) / 10^6 × 50 = 75.
     */
    public BigDecimal progress() {
        if (batch.signum() == 0) return BigDecimal.ZERO;
        long ppm = partsPerMillion(beams, requiredBeams)
                + partsPerMillion(sails, requiredSails);
        return BigDecimal.valueOf(ppm, 6).multiply(BigDecimal.valueOf(50));
    }

    private static long partsPerMillion(BigInteger value, BigInteger limit) {
        return value.multiply(MILLION).divide(limit).longValueExact();
    }

    /**
     * Counts only newly wrapped values from 5,000,000,000 on. Starting from 4,999,999,998 with 5
     * completed gives 5,000,000,000 to 5,000,000,003, i.e. 4 attempts. Each attempt hits with
     * chance 1 in 10^(8 − boost), where boost is capped at 8.
     */
    public BigInteger sampleHits(BigInteger wrappedBefore, BigInteger completed, Random random) {
        BigInteger after = wrappedBefore.add(completed);
        if (completed.signum() <= 0 || after.compareTo(UNLOCK) < 0) return ZERO;
        BigInteger eligible = after.subtract(wrappedBefore.add(ONE).max(UNLOCK)).add(ONE);
        int boost = applied(Rule.SELF_PROBABILITY_X10)
                .min(BigInteger.valueOf(8)).intValue();
        int denominator = BigInteger.TEN.pow(8 - boost).intValueExact();
        return sampleExpected(eligible, 1, denominator, random);
    }

    /**
     * Rounds randomly so the expected result is exact: 250 attempts over 100 give 2, plus 1 with
     * chance 50/100.
     */
    static BigInteger sampleExpected(BigInteger attempts, long numerator, long denominator,
                                     Random random) {
        BigInteger[] exact = attempts.multiply(BigInteger.valueOf(numerator))
                .divideAndRemainder(BigInteger.valueOf(denominator));
        boolean extra = exact[1].signum() > 0
                && random.nextDouble() < ((double) exact[1].longValue()) / denominator;
        return extra ? exact[0].add(ONE) : exact[0];
    }

    /** Applies a per-rule plan to a completed batch; returns the claimed counts or null. */
    public BigInteger[] settle(DysonSphereProgressSavedData spheres, long expectedRevision,
                               String plan) {
        // Settles only a complete batch with a matching revision, and the plan must cover the
        // whole batch.
        if (!complete() || expectedRevision != revision) return null;
        BigInteger[] allocation = parsePlan(plan, batch);
        if (allocation == null) return null;
        BigInteger total = ZERO;
        for (BigInteger amount : allocation) total = total.add(amount);
        if (total.compareTo(batch) < 0) return null;

        // Allocations are filled from smallest to largest, with ties broken by rule order. For a
        // batch of 10 with 3 and 20 on two rules, the claims are 3 and 7, leaving 13 planned.
        // Every rule's planned entry is overwritten.
        Integer[] order = new Integer[allocation.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, Comparator
                .comparing((Integer index) -> allocation[index])
                .thenComparingInt(index -> index));
        BigInteger[] claimed = counters();
        BigInteger remaining = batch;
        for (int index : order) {
            claimed[index] = allocation[index].min(remaining);
            planned[index] = allocation[index].subtract(claimed[index]);
            applied[index] = applied[index].add(claimed[index]);
            remaining = remaining.subtract(claimed[index]);
        }

        // Each claimed unit adds a million to the wrapped count of each sphere that forEachSphere
        // visits.
        BigInteger extra = claimed[Rule.TOTAL_WRAPPED_PLUS_1M.ordinal()].multiply(MILLION);
        if (extra.signum() > 0) {
            spheres.forEachSphere((id, sphere) -> {
                CelestialProgress star = CelestialLifecycle.readSphere(sphere);
                star.increaseWrapped(extra);
                CelestialLifecycle.persist(sphere, star);
            });
            spheres.markProgressDirty();
        }
        // revision is kept, but with batch at zero the batch no longer counts as complete.
        beams = sails = requiredBeams = requiredSails = batch = ZERO;
        sphereId = "";
        func_76185_a();
        return claimed;
    }

    public BigInteger plannedTotal() {
        BigInteger total = ZERO;
        for (BigInteger amount : planned) total = total.add(amount);
        return total;
    }

    /**
     * Accepts plain or exponent notation without a fraction: "1e3" gives 1000, while "1.5" throws
     * ArithmeticException and bad syntax throws NumberFormatException.
     */
    public static BigInteger parseCount(String input) {
        if (input.length() > MAX_INPUT || input.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid count");
        }
        BigDecimal decimal = new BigDecimal(input.trim());
        // precision − scale is the number of integer digits. Widening to long stops a large
        // negative scale, as in "1e2147483647", from wrapping the int subtraction.
        if (decimal.signum() < 0
                || (long) decimal.precision() - decimal.scale() > MAX_DIGITS) {
            throw new IllegalArgumentException("Count outside Flux capacity");
        }
        return decimal.signum() == 0 ? ZERO : decimal.toBigIntegerExact();
    }

    /** Semicolon-separated values in Rule order; exactly one value may be '*'. */
    static BigInteger[] parsePlan(String serialized, BigInteger required) {
        // The cap allows MAX_INPUT characters for each of the seven fields, plus six separators.
        if (serialized == null || serialized.length()
                > MAX_INPUT * Rule.values().length + 6) return null;
        // The −1 limit keeps trailing empty fields, so a short plan fails the count check or
        // parseCount instead of being padded.
        String[] fields = serialized.split(";", -1);
        if (fields.length != Rule.values().length) return null;
        BigInteger[] counts = counters();
        int wildcard = -1;
        try {
            for (int i = 0; i < fields.length; i++) {
                // A single "*" takes the whole required count, and only when that count is
                // positive; every other field must then be zero.
                if ("*".equals(fields[i])) {
                    if (wildcard >= 0 || required.signum() <= 0) return null;
                    wildcard = i;
                    counts[i] = required;
                } else counts[i] = parseCount(fields[i]);
            }
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            return null;
        }
        if (wildcard >= 0) {
            for (int i = 0; i < counts.length; i++) {
                if (i != wildcard && counts[i].signum() != 0) return null;
            }
        }
        return counts;
    }

    public static String display(BigInteger value) {
        return value.bitLength() < 60 ? value.toString()
                : BigNumber.valueOf(value).toDisplayString();
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        sphereId = tag.func_74779_i("sphere");
        batch = readCount(tag, "batch");
        requiredBeams = readCount(tag, "requiredBeams");
        requiredSails = readCount(tag, "requiredSails");
        // Progress is clamped to its targets, and a batch that lacks a sphere or a target is
        // dropped, so progress() never divides by zero.
        beams = readCount(tag, "beams").min(requiredBeams);
        sails = readCount(tag, "sails").min(requiredSails);
        if (sphereId.isEmpty() || requiredBeams.signum() == 0
                || requiredSails.signum() == 0) batch = ZERO;
        revision = tag.func_74763_f("revision");
        NBTTagCompound counters = tag.func_74775_l("rules");
        NBTTagCompound remaining = tag.func_74775_l("planned");
        for (Rule rule : Rule.values()) {
            applied[rule.ordinal()] = readCount(counters, rule.name());
            planned[rule.ordinal()] = readCount(remaining, rule.name());
        }
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        tag.func_74778_a("sphere", sphereId);
        tag.func_74772_a("revision", revision);
        putCount(tag, "batch", batch);
        putCount(tag, "requiredBeams", requiredBeams);
        putCount(tag, "requiredSails", requiredSails);
        putCount(tag, "beams", beams);
        putCount(tag, "sails", sails);
        NBTTagCompound counters = new NBTTagCompound();
        NBTTagCompound remaining = new NBTTagCompound();
        for (Rule rule : Rule.values()) {
            putCount(counters, rule.name(), applied(rule));
            putCount(remaining, rule.name(), planned[rule.ordinal()]);
        }
        tag.func_74782_a("rules", counters);
        tag.func_74782_a("planned", remaining);
    }

    private static BigInteger[] counters() {
        BigInteger[] array = new BigInteger[Rule.values().length];
        Arrays.fill(array, ZERO);
        return array;
    }

    static BigInteger readCount(NBTTagCompound tag, String key) {
        byte[] bytes = tag.func_74770_j(key);
        // An empty array reads as zero, and negative values are raised to zero.
        return bytes.length == 0 ? ZERO : new BigInteger(bytes).max(ZERO);
    }

    static void putCount(NBTTagCompound tag, String key, BigInteger value) {
        if (value.signum() != 0) tag.func_74773_a(key, value.toByteArray());
    }
}
