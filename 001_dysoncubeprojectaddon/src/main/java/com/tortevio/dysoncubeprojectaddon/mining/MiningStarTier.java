package com.tortevio.dysoncubeprojectaddon.mining;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;
import java.util.Random;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * How far the mining laser reaches, from one planet to the end of the stars. Each level moves
 * the target's mass band up a hundredfold and costs ten times the power of the level below.
 */
public enum MiningStarTier {
    SINGLE_PLANET,
    GAS_GIANT,
    BROWN_DWARF,
    STAR_SYSTEM,
    STAR_CLUSTER,
    GLOBULAR_CLUSTER,
    DWARF_GALAXY,
    GALACTIC_CORE,
    GALAXY,
    GIANT_GALAXY,
    GALAXY_GROUP,
    GALAXY_CLUSTER,
    SUPERCLUSTER,
    COSMIC_FILAMENT,
    OBSERVABLE_UNIVERSE,
    /** No upper bound: the player may set any larger mass before the target is committed. */
    STAR_END;

    /** Level 1 draws 10^5 RF per working tick. */
    private static final int BASE_COST_EXPONENT = 5;
    /** Rolled masses keep four significant digits, e.g. 3.162E12. */
    private static final MathContext ROLLED = new MathContext(4);

    /** 1 for SINGLE_PLANET up to 16 for STAR_END, in declaration order; saves store this. */
    public int level() {
        return ordinal() + 1;
    }

    /** The tier at a level, or null outside 1..16. */
    public static MiningStarTier byLevel(int level) {
        MiningStarTier[] tiers = values();
        return level >= 1 && level <= tiers.length ? tiers[level - 1] : null;
    }

    /** Lower-case name, the translation key suffix. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** 10^(2L-3) Earth masses at level L: 0.1 for a single planet, 10^29 at Star End. */
    public BigDecimal minimumEarthMass() {
        return BigDecimal.ONE.scaleByPowerOfTen(2 * level() - 3);
    }

    /** 10^(2L-1) Earth masses; Star End has no maximum, so its default mass is its minimum. */
    public BigDecimal maximumEarthMass() {
        return this == STAR_END ? minimumEarthMass() : BigDecimal.ONE.scaleByPowerOfTen(2 * level() - 1);
    }

    /**
     * A mass spread evenly over the band's orders of magnitude. StrictMath keeps one seed giving
     * the same mass on every machine; Star End takes no draw.
     */
    public BigDecimal rollEarthMass(Random random) {
        BigDecimal minimum = minimumEarthMass();
        BigDecimal maximum = maximumEarthMass();
        if (minimum.compareTo(maximum) >= 0) return minimum;
        double exponent = (2 * level() - 3) + 2.0D * random.nextDouble();
        BigDecimal mass = new BigDecimal(StrictMath.pow(10.0D, exponent), ROLLED).stripTrailingZeros();
        return mass.max(minimum).min(maximum);
    }

    /** RF per working tick, 10^(4+L); a new number each call, since callers subtract from it. */
    public BigNumber energyCost() {
        return BigNumber.scientific("1", (long) BASE_COST_EXPONENT + level() - 1);
    }
}
