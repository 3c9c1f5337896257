package com.tortevio.dysoncubeprojectaddon.overhaul;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Random;

/**
 * The rules of wrapping stars: how many solar sails and beams a star needs, and which star comes
 * next. Custom stars from the config compete first; otherwise one of the built-in kinds is rolled,
 * with rarer kinds unlocked by the number of wrapped stars.
 */
public final class CelestialRules {
    private static final int TOTAL_WEIGHT = 1_000_000;

    private CelestialRules() {
    }

    /**
     * Sails scale with the radius squared, rounded up and never below 1: a radius of 0.2 with 1000
     * base sails needs 40. A missing or unusable radius counts as 1.
     */
    public static BigInteger requiredSails(StarData star, long baseSails) {
        if (baseSails < 1) throw new IllegalArgumentException("base sail requirement must be positive");
        double radius = star == null ? 1.0D : star.radiusInRSun();
        if (!Double.isFinite(radius) || radius <= 0.0D) radius = 1.0D;
        return BigDecimal.valueOf(radius).pow(2).multiply(BigDecimal.valueOf(baseSails))
                .setScale(0, RoundingMode.CEILING).max(BigDecimal.ONE).toBigIntegerExact();
    }

    /** One beam carries {@code beamRatio} sails: 1000 sails at ratio 8 need 125 beams (rounded up). */
    public static BigInteger requiredBeams(StarData star, long baseSails, int beamRatio) {
        if (beamRatio < 1) throw new IllegalArgumentException("beam ratio must be positive");
        BigInteger[] division = requiredSails(star, baseSails).divideAndRemainder(BigInteger.valueOf(beamRatio));
        return division[1].signum() == 0 ? division[0] : division[0].add(BigInteger.ONE);
    }

    /**
     * The star after {@code wrapped} wraps. A custom star from the config that is eligible at this
     * count may come up first; otherwise exactly 1000 and 5000 wraps give a quasar and an
     * antimatter red dwarf, and past 5000, 3000 and 10000 wraps the antimatter, dark matter and
     * Planck stars each get their own small chance before the common pool.
     */
    public static StarData roll(BigInteger wrapped, Random random) {
        if (random == null) throw new IllegalArgumentException("random required");
        BigInteger count = wrapped == null || wrapped.signum() < 0 ? BigInteger.ZERO : wrapped;
        StarDefinitionRegistry.CustomStar custom =
                StarDefinitionRegistry.rollEligible(AbsoluteInteger.parse(count.toString()), random);
        if (custom != null) return custom.toStarData();
        if (count.equals(BigInteger.valueOf(1000))) return quasar(random);
        if (count.equals(BigInteger.valueOf(5000))) {
            return antimatter(random, "M_TYPE", "Red Dwarf", 0.1D, 0.3D, 0.08D, 0.6D, 2500.0D, 4000.0D);
        }
        // Each check draws only when the count passes its threshold, so the draws taken depend on
        // the count. A weight of 50 in 1,000,000 is a 0.005% chance.
        if (atLeast(count, 5000) && random.nextInt(TOTAL_WEIGHT) < 50) return antimatterRoll(random);
        if (atLeast(count, 3000) && random.nextInt(TOTAL_WEIGHT) < 100) {
            return star("DARK_MATTER", "Dark Matter Star", between(random, 0.5D, 2.5D), between(random, 0.1D, 10.1D),
                    0.0D, true);
        }
        if (atLeast(count, 10000) && random.nextInt(TOTAL_WEIGHT) < 50) {
            return star("PLANCK", "Planck Star", 1.6E-35D, 1.1557820888449692E-74D, 1.42E32D, true);
        }
        return pool(atLeast(count, 1000), random);
    }

    private static boolean atLeast(BigInteger count, long threshold) {
        return count.compareTo(BigInteger.valueOf(threshold)) >= 0;
    }

    /**
     * Cumulative bands out of 1,000,000; from 1000 wraps some bands change and five kinds unlock.
     * Rolls past the last band give a red dwarf.
     */
    private static StarData pool(boolean unlocked, Random random) {
        long roll = random.nextInt(TOTAL_WEIGHT);
        long offset = unlocked ? 730_000L : 737_000L;
        if (roll < offset) return randomStar(random, "M_TYPE", "Red Dwarf", 0.1D, 0.3D, 0.08D, 0.6D, 2500.0D, 4000.0D, false);
        if (roll < (offset += 60_000L)) return randomStar(random, "K_TYPE", "Orange Dwarf", 0.7D, 0.9D, 0.6D, 0.9D, 4000.0D, 5200.0D, false);
        if (roll < (offset += 50_000L)) return randomStar(random, "G_TYPE", "Yellow Dwarf", 0.9D, 1.2D, 0.9D, 1.2D, 5200.0D, 6000.0D, false);
        if (roll < (offset += 30_000L)) return randomStar(random, "F_TYPE", "F-type Star", 1.0D, 1.4D, 1.0D, 1.4D, 6000.0D, 7500.0D, false);
        if (roll < (offset += 25_000L)) return randomStar(random, "A_TYPE", "A-type Star", 1.4D, 2.1D, 1.4D, 2.1D, 7500.0D, 10000.0D, false);
        if (roll < (offset += 20_000L)) return randomStar(random, "B_TYPE", "B-type Star", 2.1D, 16.0D, 2.1D, 16.0D, 10_000.0D, 30_000.0D, false);
        if (roll < (offset += unlocked ? 10_000L : 15_000L)) {
            return randomStar(random, "O_TYPE", "O-type Blue Supergiant", 16.0D, 100.0D, 16.0D, 100.0D, 30_000.0D, 60_000.0D, true);
        }
        if (roll < (offset += 2_000L)) return randomStar(random, "L_DWARF", "L-type Brown Dwarf", 0.06D, 0.08D, 0.05D, 0.08D, 1300.0D, 2500.0D, false);
        if (roll < (offset += 2_000L)) return randomStar(random, "T_DWARF", "T-type Brown Dwarf", 0.04D, 0.06D, 0.01D, 0.05D, 700.0D, 1300.0D, false);
        if (roll < (offset += 1_000L)) return randomStar(random, "Y_DWARF", "Y-type Brown Dwarf", 0.01D, 0.04D, 0.001D, 0.01D, 100.0D, 700.0D, false);
        if (roll < (offset += 18_000L)) return randomStar(random, "WHITE_DWARF", "White Dwarf", 0.009D, 0.02D, 0.3D, 1.4D, 10_000.0D, 100_000.0D, false);
        if (roll < (offset += 10_000L)) {
            return star("NEUTRON_STAR", "Neutron Star", between(random, 1.4E-5D, 2.9E-5D), between(random, 1.4D, 2.2D), 600_000.0D, true);
        }
        if (unlocked && roll < (offset += 5_000L)) {
            return star("QUARK_STAR", "Quark Star", between(random, 7.2E-6D, 1.4E-5D), between(random, 1.5D, 2.5D), 1_000_000.0D, true);
        }
        if (unlocked && roll < (offset += 3_000L)) {
            return star("Q_STAR", "Q-star", between(random, 1.3E-5D, 4.2E-4D), between(random, 3.0D, 100.0D), 500_000.0D, true);
        }
        if (roll < (offset += 1_000L)) return star("ELECTROWEAK_STAR", "Electroweak Star", 1.0E-14D, 3.0E-6D, 0.0D, true);
        if (roll < (offset += 1_000L)) {
            return star("BOSON_STAR", "Boson Star", between(random, 1.0D, 1_000.0D), between(random, 10.0D, 1_000.0D), 3_000.0D, true);
        }
        if (unlocked && roll < (offset += 1_000L)) {
            return star("SEYFERT", "Seyfert Nucleus", 1_000.0D, between(random, 1_000_000.0D, 9.01E8D), 0.0D, true);
        }
        if (unlocked && roll < (offset += 1_000L)) {
            return star("BLAZAR", "Blazar", 1_000.0D, between(random, 1.0E8D, 1.0E10D), 0.0D, true);
        }
        if (unlocked && roll < (offset += 500L)) return quasar(random);
        if (roll < (offset += 2_000L)) return randomStar(random, "RED_SUPERGIANT", "Red Supergiant", 100.0D, 1500.0D, 8.0D, 20.0D, 3000.0D, 4000.0D, true);
        if (roll < (offset += unlocked ? 1_000L : 3_000L)) {
            return randomStar(random, "WOLF_RAYET", "Wolf-Rayet Star", 10.0D, 100.0D, 25.0D, 100.0D, 50_000.0D, 200_000.0D, true);
        }
        if (roll < (offset += 1_000L)) return randomStar(random, "HOT_JUPITER", "Hot Jupiter", 0.1D, 0.15D, 0.0005D, 0.0025D, 2_000.0D, 2_000.0D, false);
        if (roll < (offset += 1_000L)) return randomStar(random, "SUPER_EARTH", "Super-Earth", 0.01D, 0.02D, 0.000003D, 0.000033D, 500.0D, 500.0D, false);
        if (roll < (offset += 2_000L)) return randomStar(random, "BLUE_STRAGGLER", "Blue Straggler", 1.0D, 10.0D, 1.0D, 3.0D, 7_000.0D, 10_000.0D, true);
        if (roll < (offset += 500L)) return star("GRB", "Gamma-ray Burst", 0.0D, 0.0D, 0.0D, true);
        if (roll < (offset += 1_000L)) return randomStar(random, "HYPERNOVA", "Hypernova", 10.0D, 100.0D, 25.0D, 100.0D, 50_000.0D, 200_000.0D, true);
        if (unlocked && roll < offset + 10_000L) {
            return star("STELLAR_BH", "Stellar Black Hole", 0.0D, between(random, 3.0D, 100.0D), 0.0D, true);
        }
        return randomStar(random, "M_TYPE", "Red Dwarf", 0.1D, 0.3D, 0.08D, 0.6D, 2500.0D, 4000.0D, false);
    }

    /** Bands out of 50: a red dwarf covers rolls 0 to 14, a 30% share. */
    private static StarData antimatterRoll(Random random) {
        int roll = random.nextInt(50);
        if (roll < 15) return antimatter(random, "M_TYPE", "Red Dwarf", 0.1D, 0.3D, 0.08D, 0.6D, 2_500.0D, 4_000.0D);
        if (roll < 23) return antimatter(random, "K_TYPE", "Orange Dwarf", 0.7D, 0.9D, 0.6D, 0.9D, 4_000.0D, 5_200.0D);
        if (roll < 29) return antimatter(random, "G_TYPE", "Yellow Dwarf", 0.9D, 1.2D, 0.9D, 1.2D, 5_200.0D, 6_000.0D);
        if (roll < 33) return antimatter(random, "F_TYPE", "F-type Star", 1.0D, 1.4D, 1.0D, 1.4D, 6_000.0D, 7_500.0D);
        if (roll < 36) return antimatter(random, "A_TYPE", "A-type Star", 1.4D, 2.1D, 1.4D, 2.1D, 7_500.0D, 10_000.0D);
        if (roll < 39) return antimatter(random, "B_TYPE", "B-type Star", 2.1D, 16.0D, 2.1D, 16.0D, 10_000.0D, 30_000.0D);
        if (roll < 41) return antimatter(random, "O_TYPE", "O-type Star", 16.0D, 100.0D, 16.0D, 100.0D, 30_000.0D, 60_000.0D);
        if (roll < 43) return antimatter(random, "WHITE_DWARF", "White Dwarf", 0.009D, 0.02D, 0.3D, 1.4D, 10_000.0D, 100_000.0D);
        if (roll == 43) return antimatter(random, "NEUTRON_STAR", "Neutron Star", 1.4E-5D, 2.9E-5D, 1.4D, 2.2D, 600_000.0D, 600_000.0D);
        if (roll == 44) return antimatter(random, "L_DWARF", "L-type Brown Dwarf", 0.06D, 0.08D, 0.05D, 0.08D, 1_300.0D, 2_500.0D);
        if (roll == 45) return antimatter(random, "T_DWARF", "T-type Brown Dwarf", 0.04D, 0.06D, 0.01D, 0.05D, 700.0D, 1_300.0D);
        if (roll == 46) return antimatter(random, "Y_DWARF", "Y-type Brown Dwarf", 0.01D, 0.04D, 0.001D, 0.01D, 100.0D, 700.0D);
        if (roll == 47) return antimatter(random, "QUARK_STAR", "Quark Star", 7.2E-6D, 1.4E-5D, 1.5D, 2.5D, 1_000_000.0D, 1_000_000.0D);
        if (roll == 48) return antimatter(random, "Q_STAR", "Q-star", 1.3E-5D, 4.2E-4D, 3.0D, 100.0D, 500_000.0D, 500_000.0D);
        return antimatter(random, "ELECTROWEAK_STAR", "Electroweak Star", 1.0E-14D, 1.0E-14D, 3.0E-6D, 3.0E-6D, 0.0D, 0.0D);
    }

    /** Every antimatter star is special, its type and name prefixed. */
    private static StarData antimatter(Random random, String type, String name, double minR, double maxR,
                                       double minM, double maxM, double minT, double maxT) {
        return star("ANTI_" + type, "Antimatter " + name, between(random, minR, maxR), between(random, minM, maxM),
                between(random, minT, maxT), true);
    }

    private static StarData randomStar(Random random, String type, String name, double minR, double maxR,
                                       double minM, double maxM, double minT, double maxT, boolean special) {
        return star(type, name, between(random, minR, maxR), between(random, minM, maxM), between(random, minT, maxT),
                special);
    }

    /** Equal bounds take no draw; otherwise the value lies in [minimum, maximum). */
    private static double between(Random random, double minimum, double maximum) {
        return minimum == maximum ? minimum : minimum + random.nextDouble() * (maximum - minimum);
    }

    private static StarData quasar(Random random) {
        return star("QUASAR", "Quasar", 1.86E4D, between(random, 1.0E7D, 1.0001E11D), 0.0D, true);
    }

    /** Rolled stars store no power of their own. */
    private static StarData star(String type, String name, double radius, double mass, double temperature,
                                 boolean special) {
        return new StarData(type, name, radius, mass, temperature, 0.0D, special);
    }
}
