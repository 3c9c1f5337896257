/*
 * Stores a mining target: a planet name, a star tier, a seed, initial and remaining masses in
 * kilograms as BigNumber, and a depleted flag. create derives the planet and mass from the seed.
 * mine and consumeMass lower the remaining mass. save and load write everything through NBT, and
 * save uses MiningDecimalNbt for coefficients over 60,000 digits. The constructor replaces null or
 * negative inputs with defaults or zero and marks a target with zero remaining mass as depleted.
 * The mass getters return deepCopy results.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Random;

import net.minecraft.nbt.NBTTagCompound;

import sonar.fluxnetworks.api.energy.BigNumber;

/// Persistent state for one selected star and its finite ore field.
public final class MiningTargetData {

    /**
     * Kilograms per Earth mass, used to convert Earth-mass inputs into stored kilograms and back.
     */
    private static final BigDecimal EARTH_MASS_KG = new BigDecimal("5.9722E24");

    private String planet;
    private MiningStarTier tier;
    private long seed;
    private BigNumber initialMass;
    private BigNumber remainingMass;
    private boolean depleted;

    public MiningTargetData(String planet, MiningStarTier tier, long seed,
                            BigNumber initialMass, BigNumber remainingMass, boolean depleted) {
        this.planet = planet == null ? "silicate" : planet;
        this.tier = tier == null ? MiningStarTier.SINGLE_PLANET : tier;
        this.seed = seed;
        this.initialMass = initialMass != null && initialMass.signum() >= 0
                ? initialMass.deepCopy() : BigNumber.valueOf(0L);
        this.remainingMass = remainingMass != null && remainingMass.signum() >= 0
                ? remainingMass.deepCopy() : BigNumber.valueOf(0L);
        // Zero remaining mass forces depleted to true even when the flag passed in is false.
        this.depleted = depleted || this.remainingMass.signum() == 0;
    }

    public static MiningTargetData create(long seed, MiningStarTier tier) {
        // Planet selection and the mass roll both draw from one Random seeded with seed, with the
        // planet drawn first.
        Random random = new Random(seed);
        String planet = MiningPlanetCatalog.select(random);
        MiningStarTier resolved = tier == null ? MiningStarTier.SINGLE_PLANET : tier;
        BigDecimal massEarth = resolved.rollEarthMass(random);
        BigNumber kilograms = new BigNumber(massEarth.multiply(EARTH_MASS_KG));
        return new MiningTargetData(planet, resolved, seed, kilograms, kilograms, false);
    }

    static BigDecimal parseStarEndMass(MiningStarTier tier, String rawMassEarth) {
        // Only the STAR_END tier accepts a typed mass. Null input and strings over 128 characters
        // are rejected before parsing. A malformed number throws NumberFormatException from
        // BigDecimal, which is also an IllegalArgumentException.
        if (tier != MiningStarTier.STAR_END || rawMassEarth == null || rawMassEarth.length() > 128) {
            throw new IllegalArgumentException("Invalid Star End mass");
        }
        BigDecimal massEarth = new BigDecimal(rawMassEarth.trim()).stripTrailingZeros();
        if (massEarth.compareTo(tier.minimumEarthMass()) < 0) {
            throw new IllegalArgumentException("Mass below Star End minimum");
        }
        // precision minus scale counts the digits before the decimal point. For example, 1500
        // stripped to 1.5E3 has precision 2 and scale -2, which gives 4. More than 100,000 such
        // digits is rejected.
        if ((long) massEarth.precision() - (long) massEarth.scale() > 100_000L) {
            throw new IllegalArgumentException("Mass exceeds mining ledger precision");
        }
        return massEarth;
    }

    MiningTargetData withStarEndMass(BigDecimal massEarth) {
        // Keeps planet, tier and seed, and sets both masses to the new value with depleted
        // cleared.
        BigNumber mass = BigNumber.fromBigDecimal(massEarth.multiply(EARTH_MASS_KG));
        return new MiningTargetData(planet, tier, seed, mass, mass, false);
    }

    String initialEarthMass() {
        BigDecimal initialKg = decimal(initialMass);
        try {
            // Tries an exact quotient first. A non-terminating result throws ArithmeticException,
            // and the 34-digit DECIMAL128 fallback is used instead.
            return initialKg.divide(EARTH_MASS_KG).stripTrailingZeros().toString();
        } catch (ArithmeticException ignored) {
            return initialKg.divide(EARTH_MASS_KG, MathContext.DECIMAL128).stripTrailingZeros().toString();
        }
    }

    public String planet() {
        return planet;
    }

    public MiningStarTier tier() {
        return tier;
    }

    public long seed() {
        return seed;
    }

    public BigNumber initialMass() {
        return initialMass.deepCopy();
    }

    public BigNumber remainingMass() {
        return remainingMass.deepCopy();
    }

    /// Fraction of the initial mass that remains, clamped to [0, 1].
    double remainingFraction(MathContext precision) {
        // A zero initial mass would make the division fail, so the method returns 0.
        if (initialMass.signum() <= 0) {
            return 0.0D;
        }
        return decimal(remainingMass).divide(decimal(initialMass), precision)
                .max(BigDecimal.ZERO).min(BigDecimal.ONE).doubleValue();
    }

    String remainingPercent() {
        if (initialMass.signum() <= 0) {
            return "0.0000";
        }
        if (remainingMass.signum() <= 0) {
            return "0.0000";
        }
        // A remaining mass at or above the initial mass is reported as exactly 100.0000.
        if (remainingMass.compareTo(initialMass) >= 0) {
            return "100.0000";
        }
        // For example, 1 of 3 remaining gives 100/3, rounded HALF_UP to 33.3333.
        return decimal(remainingMass).multiply(BigDecimal.valueOf(100L))
                .divide(decimal(initialMass), 4, RoundingMode.HALF_UP).toPlainString();
    }

    public boolean depleted() {
        return depleted;
    }

    /// Removes up to the requested whole units from the remaining mass; a leftover smaller than one unit
    /// depletes the target.
    public BigNumber mine(BigNumber requestedUnits, BigDecimal unitMassKg) {
        if (depleted || requestedUnits.signum() <= 0) {
            return BigNumber.valueOf(0L);
        }
        BigDecimal remainingKg = decimal(remainingMass);
        // Counts the whole units the remaining mass can still yield; for example, 10.5 kg at 2 kg
        // per unit gives 5.
        BigDecimal availableWholeUnits = remainingKg.divideToIntegralValue(unitMassKg);
        BigNumber availableUnits = BigNumber.fromBigDecimal(availableWholeUnits);
        BigDecimal minedUnits;
        // A request at or above that count takes every available unit; a smaller request is
        // truncated to whole units.
        if (requestedUnits.compareTo(availableUnits) >= 0) {
            minedUnits = availableWholeUnits;
        } else {
            minedUnits = decimal(requestedUnits).setScale(0, RoundingMode.DOWN);
        }
        BigDecimal minedMass = minedUnits.multiply(unitMassKg);
        BigDecimal nextRemaining = remainingKg.subtract(minedMass);
        // Depletes when nothing is left, or when every whole unit was taken and the rest is below
        // one unit. In the 10.5 kg example, mining 5 units leaves 0.5 kg, so depleted is set and
        // the remaining mass is zeroed.
        depleted = nextRemaining.signum() == 0
                || (minedUnits.compareTo(availableWholeUnits) == 0
                && nextRemaining.compareTo(unitMassKg) < 0);
        remainingMass = depleted ? BigNumber.valueOf(0L) : BigNumber.fromBigDecimal(nextRemaining);
        return BigNumber.fromBigDecimal(minedUnits);
    }

    private static BigDecimal decimal(BigNumber value) {
        // Rebuilds the value as coefficient times ten to the exponent; intValueExact throws
        // ArithmeticException when the exponent does not fit in an int.
        return value.getCoefficient().scaleByPowerOfTen(value.toBigIntegerExponent().intValueExact());
    }

    public BigNumber consumeMass(BigNumber requestedMass) {
        if (depleted || requestedMass == null || requestedMass.signum() <= 0) {
            return BigNumber.valueOf(0L);
        }
        // remainingMass.quote(requestedMass) gives the amount taken. A deepCopy of it is passed to
        // subtract, and the original is returned.
        BigNumber actual = remainingMass.quote(requestedMass);
        remainingMass.subtract(actual.deepCopy());
        // Only an exactly zero remainder depletes the target here, unlike mine, which also
        // depletes on a remainder smaller than one unit.
        if (remainingMass.signum() == 0) {
            depleted = true;
        }
        return actual;
    }

    public NBTTagCompound save() {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74778_a("planet", planet);
        // The tier is stored as its level number and restored by MiningStarTier.byLevel.
        nbt.func_74768_a("tier", tier.level());
        nbt.func_74772_a("seed", seed);
        saveMass(nbt, "initialMass", initialMass);
        saveMass(nbt, "remainingMass", remainingMass);
        nbt.func_74757_a("depleted", depleted);
        return nbt;
    }

    public static MiningTargetData load(NBTTagCompound nbt) {
        return new MiningTargetData(
                nbt.func_74779_i("planet"),
                MiningStarTier.byLevel(nbt.func_74762_e("tier")),
                nbt.func_74763_f("seed"),
                loadMass(nbt, "initialMass"),
                loadMass(nbt, "remainingMass"),
                nbt.func_74767_n("depleted"));
    }

    private static void saveMass(NBTTagCompound nbt, String key, BigNumber value) {
        // Coefficients over 60,000 digits use MiningDecimalNbt.encode instead of toTag; loadMass
        // tells the two formats apart by the "unscaled" key.
        if (value.getCoefficient().precision() > 60_000) {
            nbt.func_74782_a(key, MiningDecimalNbt.encode(decimal(value)));
        } else {
            nbt.func_74782_a(key, value.toTag());
        }
    }

    private static BigNumber loadMass(NBTTagCompound nbt, String key) {
        NBTTagCompound value = nbt.func_74775_l(key);
        if (!value.func_74764_b("unscaled")) {
            return BigNumber.fromTag(value);
        }
        // MiningDecimalNbt.decode is given the parent compound and the key, not the nested
        // compound.
        return BigNumber.fromBigDecimal(MiningDecimalNbt.decode(nbt, key));
    }
}
