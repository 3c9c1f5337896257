/*
 * Rolls random star descriptions and turns them into power figures. roll picks a star from
 * weighted tables that open up as the wrapped-star count grows. calculateBasePower turns the
 * star's type, radius, mass and temperature into a BigNumber wattage, and generation scales that
 * base by the wrapped count, resonance and two further multipliers. requiredSails and
 * requiredBeams size sail and beam counts from the star's radius. Every method is static and no
 * mutable state is shared; all randomness comes from the caller's Random, so a seeded Random
 * repeats the same rolls only if calls happen in the same order.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Random;
import java.util.regex.Pattern;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Not instantiable; every member is static.
 */
public final class CelestialRules {
    public static final int DEFAULT_BASE_SAILS = 50_000_000;
    public static final int DEFAULT_BEAM_RATIO = 6;
    public static final int DEFAULT_RF_PER_SAIL = 20;
    /**
     * Bound for every weighted nextInt draw, so table weights read as parts per 1,000,000 and a
     * gate of 50 is a 0.005% chance.
     */
    private static final long TOTAL_WEIGHT = 1_000_000L;
    /**
     * log10(2) as a fixed-point integer over LOG10_SCALE (10^18), letting powerOfTwo multiply it
     * by a BigInteger exponent with no floating point.
     */
    private static final BigInteger LOG10_TWO_SCALED = new BigInteger("301029995663981195");
    private static final BigInteger LOG10_SCALE = new BigInteger("1000000000000000000");
    /**
     * One or more ASCII digits with no sign, so validCount rejects empty strings and negatives.
     */
    private static final Pattern INTEGER = Pattern.compile("[0-9]+");

    private static final BigDecimal SIGMA = new BigDecimal("5.67E-8");
    private static final BigDecimal SOLAR_RADIUS_M = new BigDecimal("6.96E8");
    private static final BigDecimal SOLAR_MASS_KG = new BigDecimal("1.989E30");
    private static final BigDecimal C_SQUARED = new BigDecimal("8.9875517873681764E16");
    /**
     * 4π is computed in double and then wrapped, so it carries only double precision.
     */
    private static final BigDecimal PI4 = BigDecimal.valueOf(4.0D * Math.PI);
    /**
     * GRAVITATIONAL_CONSTANT and SPEED_OF_LIGHT are used only by the Schwarzschild helpers, which
     * square the speed in double rather than using C_SQUARED.
     */
    private static final double GRAVITATIONAL_CONSTANT = 6.674e-11;
    private static final double SPEED_OF_LIGHT = 2.99792458e8;

    private CelestialRules() {
    }

    /**
     * Scales baseSails by the square of the radius in solar radii and rounds up, giving an exact
     * integer of at least one.
     */
    public static BigInteger requiredSails(StarData star, int baseSails) {
        if (baseSails < 1) {
            throw new IllegalArgumentException("base sail requirement must be positive");
        }
        // A null star, or a radius that is NaN, infinite, zero or negative, counts as radius 1, so
        // the result is then just baseSails.
        double radius = star == null ? 1.0D : star.radiusInRSun();
        if (!Double.isFinite(radius) || radius <= 0.0D) {
            radius = 1.0D;
        }
        // Example: radius 1.5 with 50,000,000 base sails gives 2.25 × 50,000,000 = 112,500,000.
        return BigDecimal.valueOf(radius).pow(2).multiply(BigDecimal.valueOf(baseSails))
                .setScale(0, RoundingMode.CEILING)
                .max(BigDecimal.ONE)
                .toBigIntegerExact();
    }

    /**
     * Ceiling division of requiredSails by beamRatio: 200,000,000 sails at ratio 6 give 33,333,333
     * remainder 2, so 33,333,334 beams.
     */
    public static BigInteger requiredBeams(StarData star, int baseSails, int beamRatio) {
        if (baseSails < 1 || beamRatio < 1) {
            throw new IllegalArgumentException("Invalid structure configuration");
        }
        BigInteger[] division = requiredSails(star, baseSails).divideAndRemainder(BigInteger.valueOf(beamRatio));
        return division[1].signum() == 0 ? division[0] : division[0].add(BigInteger.ONE);
    }

    /**
     * The checks run in a fixed order, and each weighted gate draws its own number only when its
     * count condition holds, so the count changes how many values are taken from random.
     */
    public static StarData roll(BigInteger wrapped, Random random) {
        // A null or negative count acts as zero, which reaches only the locked pool.
        BigInteger count = wrapped == null || wrapped.signum() < 0 ? BigInteger.ZERO : wrapped;
        if (random == null) {
            throw new IllegalArgumentException("random required");
        }
        // Exactly 1000 and exactly 5000 give fixed outcomes without any weighted draw; other
        // counts at or above those values go through the gates below.
        if (count.equals(BigInteger.valueOf(1000))) {
            return quasar(random);
        }
        if (count.equals(BigInteger.valueOf(5000))) {
            return antimatter(random, "M_TYPE", "红矮星", 0.1D, 0.3D, 0.08D, 0.6D, 2500.0D, 4000.0D);
        }
        if (count.compareTo(BigInteger.valueOf(5000)) >= 0 && random.nextInt((int)TOTAL_WEIGHT) < 50) {
            return antimatterRoll(random);
        }
        if (count.compareTo(BigInteger.valueOf(3000)) >= 0 && random.nextInt((int)TOTAL_WEIGHT) < 100) {
            double radius = between(random, 0.5D, 2.5D);
            return star("DARK_MATTER", "暗物质星", radius, between(random, 0.1D, 10.1D), 0.0D, true);
        }
        if (count.compareTo(BigInteger.valueOf(10000)) >= 0 && random.nextInt((int)TOTAL_WEIGHT) < 50) {
            return star("PLANCK", "普朗克星", 1.6E-35D, 1.1557820888449692E-74D, 1.42E32D, true);
        }
        // At 1000 or more the pool unlocks extra entries and shifts weight between the others.
        return pool(count.compareTo(BigInteger.valueOf(1000)) >= 0, random);
    }

    /**
     * Walks cumulative weights against one draw in [0, 1,000,000). Unlocked, the listed entries
     * end at 989,000 and the remaining 11,000 fall back to a red dwarf, for 741,000 red dwarfs in
     * total. Locked, they end at 982,500, the fallback takes 17,500, and the total is 754,500.
     */
    private static StarData pool(boolean unlocked, Random random) {
        long roll = random.nextInt((int)TOTAL_WEIGHT);
        long offset = 0L;
        // The first bucket, O_TYPE and WOLF_RAYET change size with unlocked, so every later
        // threshold differs between the two tables.
        offset += unlocked ? 730_000L : 737_000L;
        if (roll < offset) {
            return randomStar(random, "M_TYPE", "红矮星", 0.1D, 0.3D, 0.08D, 0.6D, 2500.0D, 4000.0D, false);
        }
        offset += 60_000L;
        if (roll < offset) { return randomStar(random, "K_TYPE", "橙矮星", 0.7D, 0.9D, 0.6D, 0.9D, 4000.0D, 5200.0D, false); }
        offset += 50_000L;
        if (roll < offset) { return randomStar(random, "G_TYPE", "黄矮星", 0.9D, 1.2D, 0.9D, 1.2D, 5200.0D, 6000.0D, false); }
        offset += 30_000L;
        if (roll < offset) { return randomStar(random, "F_TYPE", "F型", 1.0D, 1.4D, 1.0D, 1.4D, 6000.0D, 7500.0D, false); }
        offset += 25_000L;
        if (roll < offset) { return randomStar(random, "A_TYPE", "A型", 1.4D, 2.1D, 1.4D, 2.1D, 7500.0D, 10000.0D, false); }
        offset += 20_000L;
        if (roll < offset) { return randomStar(random, "B_TYPE", "B型", 2.1D, 16.0D, 2.1D, 16.0D, 10_000.0D, 30_000.0D, false); }
        offset += unlocked ? 10_000L : 15_000L;
        if (roll < offset) { return randomStar(random, "O_TYPE", "O型蓝超巨星", 16.0D, 100.0D, 16.0D, 100.0D, 30_000.0D, 60_000.0D, true); }
        offset += 2_000L;
        if (roll < offset) { return randomStar(random, "L_DWARF", "L型棕矮星", 0.06D, 0.08D, 0.05D, 0.08D, 1300.0D, 2500.0D, false); }
        offset += 2_000L;
        if (roll < offset) { return randomStar(random, "T_DWARF", "T型棕矮星", 0.04D, 0.06D, 0.01D, 0.05D, 700.0D, 1300.0D, false); }
        offset += 1_000L;
        if (roll < offset) { return randomStar(random, "Y_DWARF", "Y型棕矮星", 0.01D, 0.04D, 0.001D, 0.01D, 100.0D, 700.0D, false); }
        offset += 18_000L;
        if (roll < offset) { return randomStar(random, "WHITE_DWARF", "白矮星", 0.009D, 0.02D, 0.3D, 1.4D, 10_000.0D, 100_000.0D, false); }
        offset += 10_000L;
        if (roll < offset) { return star("NEUTRON_STAR", "中子星", between(random, 1.4E-5D, 2.9E-5D), between(random, 1.4D, 2.2D), 600_000.0D, true); }
        // Quark, Q, Seyfert, Blazar, quasar and stellar black-hole entries exist only when
        // unlocked; when locked, their weight goes to the fallback.
        if (unlocked) {
            offset += 5_000L;
            if (roll < offset) { return star("QUARK_STAR", "夸克星", between(random, 7.2E-6D, 1.4E-5D), between(random, 1.5D, 2.5D), 1_000_000.0D, true); }
        }
        if (unlocked) {
            offset += 3_000L;
            if (roll < offset) { return star("Q_STAR", "Q星/灰洞", between(random, 1.3E-5D, 4.2E-4D), between(random, 3.0D, 100.0D), 500_000.0D, true); }
        }
        offset += 1_000L;
        if (roll < offset) { return star("ELECTROWEAK_STAR", "电弱星", 1.0E-14D, 3.0E-6D, 0.0D, true); }
        offset += 1_000L;
        if (roll < offset) { return star("BOSON_STAR", "玻色星", between(random, 1.0D, 1_000.0D), between(random, 10.0D, 1_000.0D), 3_000.0D, true); }
        if (unlocked) { offset += 1_000L; if (roll < offset) { return star("SEYFERT", "塞佛特星系核", 1_000.0D, between(random, 1_000_000.0D, 9.01E8D), 0.0D, true); } }
        if (unlocked) { offset += 1_000L; if (roll < offset) { return star("BLAZAR", "耀变体", 1_000.0D, between(random, 1.0E8D, 1.0E10D), 0.0D, true); } }
        if (unlocked) { offset += 500L; if (roll < offset) { return quasar(random); } }
        offset += 2_000L;
        if (roll < offset) { return randomStar(random, "RED_SUPERGIANT", "红超巨星", 100.0D, 1500.0D, 8.0D, 20.0D, 3000.0D, 4000.0D, true); }
        offset += unlocked ? 1_000L : 3_000L;
        if (roll < offset) { return randomStar(random, "WOLF_RAYET", "沃尔夫-拉叶星", 10.0D, 100.0D, 25.0D, 100.0D, 50_000.0D, 200_000.0D, true); }
        offset += 1_000L;
        if (roll < offset) { return randomStar(random, "HOT_JUPITER", "热木星", 0.1D, 0.15D, 0.0005D, 0.0025D, 2_000.0D, 2_000.0D, false); }
        offset += 1_000L;
        if (roll < offset) { return randomStar(random, "SUPER_EARTH", "超级地球", 0.01D, 0.02D, 0.000003D, 0.000033D, 500.0D, 500.0D, false); }
        offset += 2_000L;
        if (roll < offset) { return randomStar(random, "BLUE_STRAGGLER", "蓝离散星", 1.0D, 10.0D, 1.0D, 3.0D, 7_000.0D, 10_000.0D, true); }
        offset += 500L;
        if (roll < offset) { return star("GRB", "伽马射线暴", 0.0D, 0.0D, 0.0D, true); }
        offset += 1_000L;
        if (roll < offset) { return randomStar(random, "HYPERNOVA", "极超新星", 10.0D, 100.0D, 25.0D, 100.0D, 50_000.0D, 200_000.0D, true); }
        if (unlocked) { offset += 10_000L; if (roll < offset) { return star("STELLAR_BH", "恒星级黑洞", 0.0D, between(random, 3.0D, 100.0D), 0.0D, true); } }
        // Both paths end on the same red dwarf roll; the first one only runs when unlocked.
        if (unlocked) { return randomStar(random, "M_TYPE", "红矮星", 0.1D, 0.3D, 0.08D, 0.6D, 2500.0D, 4000.0D, false); }
        return randomStar(random, "M_TYPE", "红矮星", 0.1D, 0.3D, 0.08D, 0.6D, 2500.0D, 4000.0D, false);
    }

    /**
     * Uniform draw over 50 slots: 15 M, 8 K, 6 G, 4 F, 3 A, 3 B, 2 O and 2 white dwarf slots (43
     * in all), then one slot each for 43 to 48, and slot 49 gives the electroweak star.
     */
    private static StarData antimatterRoll(Random random) {
        int roll = random.nextInt(50);
        if (roll < 15) { return antimatter(random, "M_TYPE", "红矮星", 0.1D, 0.3D, 0.08D, 0.6D, 2_500.0D, 4_000.0D); }
        if (roll < 23) { return antimatter(random, "K_TYPE", "橙矮星", 0.7D, 0.9D, 0.6D, 0.9D, 4_000.0D, 5_200.0D); }
        if (roll < 29) { return antimatter(random, "G_TYPE", "黄矮星", 0.9D, 1.2D, 0.9D, 1.2D, 5_200.0D, 6_000.0D); }
        if (roll < 33) { return antimatter(random, "F_TYPE", "F型星", 1.0D, 1.4D, 1.0D, 1.4D, 6_000.0D, 7_500.0D); }
        if (roll < 36) { return antimatter(random, "A_TYPE", "A型星", 1.4D, 2.1D, 1.4D, 2.1D, 7_500.0D, 10_000.0D); }
        if (roll < 39) { return antimatter(random, "B_TYPE", "B型星", 2.1D, 16.0D, 2.1D, 16.0D, 10_000.0D, 30_000.0D); }
        if (roll < 41) { return antimatter(random, "O_TYPE", "O型星", 16.0D, 100.0D, 16.0D, 100.0D, 30_000.0D, 60_000.0D); }
        if (roll < 43) { return antimatter(random, "WHITE_DWARF", "白矮星", 0.009D, 0.02D, 0.3D, 1.4D, 10_000.0D, 100_000.0D); }
        if (roll == 43) { return antimatter(random, "NEUTRON_STAR", "中子星", 1.4E-5D, 2.9E-5D, 1.4D, 2.2D, 600_000.0D, 600_000.0D); }
        if (roll == 44) { return antimatter(random, "L_DWARF", "L型棕矮星", 0.06D, 0.08D, 0.05D, 0.08D, 1_300.0D, 2_500.0D); }
        if (roll == 45) { return antimatter(random, "T_DWARF", "T型棕矮星", 0.04D, 0.06D, 0.01D, 0.05D, 700.0D, 1_300.0D); }
        if (roll == 46) { return antimatter(random, "Y_DWARF", "Y型棕矮星", 0.01D, 0.04D, 0.001D, 0.01D, 100.0D, 700.0D); }
        if (roll == 47) { return antimatter(random, "QUARK_STAR", "夸克星", 7.2E-6D, 1.4E-5D, 1.5D, 2.5D, 1_000_000.0D, 1_000_000.0D); }
        if (roll == 48) { return antimatter(random, "Q_STAR", "Q星", 1.3E-5D, 4.2E-4D, 3.0D, 100.0D, 500_000.0D, 500_000.0D); }
        return antimatter(random, "ELECTROWEAK_STAR", "电弱星", 1.0E-14D, 1.0E-14D, 3.0E-6D, 3.0E-6D, 0.0D, 0.0D);
    }

    /**
     * Prefixes the type with "ANTI_", so the exact type checks in calculateBasePower do not match
     * and these stars always take the Stefan-Boltzmann path.
     */
    private static StarData antimatter(
        Random random,
        String type,
        String name,
        double minR,
        double maxR,
        double minM,
        double maxM,
        double minT,
        double maxT) {
        return star("ANTI_" + type, "反物质" + name, between(random, minR, maxR), between(random, minM, maxM), between(random, minT, maxT), true);
    }

    private static StarData randomStar(
        Random random,
        String type,
        String name,
        double minR,
        double maxR,
        double minM,
        double maxM,
        double minT,
        double maxT,
        boolean special) {
        return star(
            type,
            name,
            between(random, minR, maxR),
            between(random, minM, maxM),
            between(random, minT, maxT),
            special);
    }

    /**
     * Uniform in [min, max), since nextDouble is below 1. Equal bounds return at once without
     * consuming a random value, which keeps later draws in the same sequence.
     */
    private static double between(Random random, double minimum, double maximum) {
        if (minimum == maximum) {
            return minimum;
        }
        return minimum + random.nextDouble() * (maximum - minimum);
    }

    /**
     * Radius is fixed; only the mass is random, from 1e7 to 1.0001e11.
     */
    private static StarData quasar(Random random) {
        return star("QUASAR", "类星体", 1.86E4D, between(random, 1.0E7D, 1.0001E11D), 0.0D, true);
    }

    /**
     * Every star built here passes 0.0 as the sixth constructor argument.
     */
    private static StarData star(String type, String name, double radius, double mass, double temperature, boolean special) {
        return new StarData(type, name, radius, mass, temperature, 0.0D, special);
    }

    /**
     * A null star gets a fixed 3.828 × 10^26. A positive basePowerFE wins over all derived values.
     * After that, fixed-value types return constants, and the remaining stars are computed from
     * physics.
     */
    public static BigNumber calculateBasePower(StarData star) {
        if (star == null) {
            return BigNumber.scientific("3.828", 26);
        }
        if (star.basePowerFE() > 0.0D) {
            return new BigNumber(star.basePowerFE());
        }
        double radiusM = star.radiusInRSun() * SOLAR_RADIUS_M.doubleValue();
        double mass = star.massInMSun();
        String type = star.type();

        // These types return constants whatever their rolled radius, mass or temperature; a Super
        // Earth, Hot Jupiter or dark-matter star gives zero.
        if ("NEUTRON_STAR".equals(type)) return BigNumber.scientific("3.828", 28);
        if ("L_DWARF".equals(type)) return BigNumber.scientific("3.828", 20);
        if ("T_DWARF".equals(type)) return BigNumber.scientific("3.828", 21);
        if ("Y_DWARF".equals(type)) return BigNumber.scientific("3.828", 23);
        if ("SUPERNOVA".equals(type) || "HYPERNOVA".equals(type)) return BigNumber.scientific("3.828", 35);
        if ("GRB".equals(type)) return BigNumber.scientific("3.828", 38);
        if ("ELECTROWEAK_STAR".equals(type)) return BigNumber.scientific("3.828", 16);
        if ("HOT_JUPITER".equals(type) || "SUPER_EARTH".equals(type) || "DARK_MATTER".equals(type)) return BigNumber.valueOf(0L);

        if ("QUASAR".equals(type) || "BLAZAR".equals(type) || "SEYFERT".equals(type)) {
            // Mass is clamped to at least 1e6, and its log is mapped onto 0..1 over 1e6..1e11.
            // Example: mass 1e8 gives normalized 0.4, so the output is 3.828e26 × 10^12.8 ≈
            // 2.415e39; the range runs from 3.828e38 to 3.828e40.
            double logMass = Math.log10(Math.max(mass, 1.0e6));
            double normalized = Math.max(0.0D, Math.min(1.0D, (logMass - 6.0D) / 5.0D));
            double watt = 3.828e26 * Math.pow(10.0D, 12.0D + 2.0D * normalized);
            return BigNumber.scientific(Double.toString(watt), 0L);
        }

        if ("STELLAR_BH".equals(type) || "SUPERMASSIVE_BH".equals(type)
            || "Q_STAR".equals(type) || "QUARK_STAR".equals(type)) {
            // mdot = 1e-8 × 1.989e30 / 3.15e7 ≈ 6.314e14, so power ≈ 0.1 × 6.314e14 × 8.988e16 ≈
            // 5.675e30. Masses above 10 scale this linearly, so mass 50 gives about 2.84e31, while
            // quark stars of 1.5 to 2.5 keep the base value.
            BigDecimal mdot = BigDecimal.valueOf(1.0e-8).multiply(SOLAR_MASS_KG)
                .divide(BigDecimal.valueOf(3.15e7), 10, RoundingMode.HALF_UP);
            BigDecimal power = new BigDecimal("0.1").multiply(mdot).multiply(C_SQUARED);
            if (mass > 10.0D) {
                power = power.multiply(BigDecimal.valueOf(mass / 10.0D));
            }
            return new BigNumber(power);
        }

        BigDecimal radius = BigDecimal.valueOf(radiusM);
        BigDecimal temperature = BigDecimal.valueOf(star.temperatureK());
        // PLANCK squares the radius in BigDecimal; given its tiny radius, this avoids a double
        // that small.
        if ("PLANCK".equals(type)) {
            /* L = 4πR²σT⁴ */
            BigDecimal power = SIGMA.multiply(PI4).multiply(radius.multiply(radius)).multiply(temperature.pow(4));
            return new BigNumber(power);
        }

        /* Stefan-Boltzmann luminosity with the surface area taken in double precision. */
        double surfaceArea = 4.0D * Math.PI * radiusM * radiusM;
        BigDecimal power = BigDecimal.valueOf(surfaceArea)
            .multiply(temperature.pow(4))
            .multiply(SIGMA);
        return new BigNumber(power);
    }

    public static BigNumber basePower(StarData star) { return calculateBasePower(star); }

    /**
     * One solar mass gives 2 × 6.674e-11 × 1.989e30 / c² ≈ 2954 m; area and volume below reuse
     * this radius.
     */
    public static double schwarzschildRadius(double massMSun) {
        double massKg = massMSun * SOLAR_MASS_KG.doubleValue();
        return (2.0D * GRAVITATIONAL_CONSTANT * massKg) / (SPEED_OF_LIGHT * SPEED_OF_LIGHT);
    }

    public static double eventHorizonArea(double massMSun) {
        double radius = schwarzschildRadius(massMSun);
        return 4.0D * Math.PI * radius * radius;
    }

    public static double eventHorizonVolume(double massMSun) {
        double radius = schwarzschildRadius(massMSun);
        return (4.0D / 3.0D) * Math.PI * radius * radius * radius;
    }

    /**
     * Multiplies a deep copy of base by 10^wrapped, 2^resonance, qi and heart in turn, each factor
     * applied only when present and positive (above one for qi and heart). Example: base 1000,
     * wrapped 3, resonance 4, qi 1.5 gives 1000 × 1000 × 16 × 1.5 = 24,000,000.
     */
    public static BigNumber generation(BigNumber base, BigInteger wrapped, BigInteger resonance, BigNumber qi, BigNumber heart) {
        BigNumber result = base == null ? BigNumber.valueOf(0L) : base.deepCopy();
        if (result.isZero()) {
            /* Zero output stays zero; no multiplier applies. */
            return result;
        }
        if (wrapped != null && wrapped.signum() > 0) {
            // Each wrapped star multiplies output by ten: 1 * 10^count.
            result.multiply(BigNumber.scientific("1", wrapped.toString()));
        }
        if (resonance != null && resonance.signum() > 0) {
            result.multiply(powerOfTwo(resonance));
        }
        // A qi or heart of one or less is skipped, so these two never lower the output.
        if (qi != null && qi.compareTo(BigNumber.valueOf(1L)) > 0) {
            result.multiply(qi.deepCopy());
        }
        if (heart != null && heart.compareTo(BigNumber.valueOf(1L)) > 0) {
            result.multiply(heart.deepCopy());
        }
        return result;
    }

    public static BigNumber calculateFinalPower(BigNumber base, BigInteger wrapped, BigInteger resonance, BigNumber qi, BigNumber heart) {
        return generation(base, wrapped, resonance, qi, heart);
    }

    /**
     * Double version: a zero base, qi or heart returns zero before any pow. This also avoids 0 ×
     * Infinity giving NaN when totalWrapped is large enough for 10^totalWrapped to overflow to
     * Infinity. Unlike generation, qiOutput and heartMultiplier also multiply when below one.
     */
    public static double calculateFinalPowerDouble(double basePower, long totalWrapped, int resonance, double qiOutput, double heartMultiplier) {
        if (basePower == 0.0D || qiOutput == 0.0D || heartMultiplier == 0.0D) {
            return 0.0D;
        }
        return basePower * Math.pow(10.0D, totalWrapped) * Math.pow(2.0D, resonance) * qiOutput * heartMultiplier;
    }

    /**
     * Exponents up to 60 are exact through a shift. Larger ones go through base-10 logarithms, and
     * callers here pass only positive values.
     */
    static BigNumber powerOfTwo(BigInteger exponent) {
        if (exponent.bitLength() < 31 && exponent.intValue() <= 60) {
            return BigNumber.valueOf(BigInteger.ONE.shiftLeft(exponent.intValue()));
        }
        /* 2^exponent = 10^(exponent * log10(2)), using a fixed-point log10(2) scaled by 10^18. */
        BigInteger[] logarithm = exponent.multiply(LOG10_TWO_SCALED).divideAndRemainder(LOG10_SCALE);
        if (logarithm[1].signum() == 0) {
            return BigNumber.scientific("1", logarithm[0].toString());
        }

        /* The fractional part of the logarithm gives the coefficient. */
        double fractionalLogarithm = new BigDecimal(logarithm[1])
            .divide(new BigDecimal(LOG10_SCALE), 20, RoundingMode.HALF_EVEN)
            .doubleValue();
        BigDecimal coefficient = BigDecimal.valueOf(Math.pow(10.0D, fractionalLogarithm));
        return BigNumber.scientific(coefficient.stripTrailingZeros().toPlainString(), logarithm[0].toString());
    }

    /**
     * Accepts only non-null strings of 1 to 10,000 digits; leading zeros pass. The length cap is
     * checked before the regex runs.
     */
    public static boolean validCount(String decimal) {
        return decimal != null
            && decimal.length() <= 10_000
            && INTEGER.matcher(decimal).matches();
    }
}
