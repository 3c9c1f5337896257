/*
 * Scales ore-processing formulas for the biological upgrade, doubling parallel capacity and output
 * and halving positive energy cost under ascension, and holds the unlock rule.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingMath;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;

public final class BiologicalUpgradeMath {
    private static final long BASE_ENERGY_PER_BATCH = 100_000L;

    private BiologicalUpgradeMath() {
    }

    public static BigNumber parallel(BigInteger level, boolean ascension) {
        BigNumber result = OreProcessingMath.parallelCapacity(normalize(level));
        return ascension ? result.multiplySmallInteger(2L) : result;
    }

    public static BigNumber output(BigInteger level, boolean ascension) {
        BigNumber result = OreProcessingMath.outputMultiplier(normalize(level));
        return ascension ? result.multiplySmallInteger(2L) : result;
    }

    public static BigNumber outputAmount(BigNumber batch, BigInteger level, boolean ascension) {
        // Multiplies a deepCopy of batch by the level's output factor, so ascension doubles the
        // result.
        return batch.deepCopy().multiply(output(level, ascension));
    }

    public static BigNumber energy(BigNumber input, BigInteger level, boolean ascension) {
        // Ascension halves only a positive cost; zero or negative results pass through unchanged.
        BigNumber result = OreProcessingMath.energyCost(input, BASE_ENERGY_PER_BATCH, normalize(level));
        return ascension && result.signum() > 0
                ? result.multiply(new BigNumber("0.5"))
                : result;
    }

    public static boolean unlocked(BigNumber captured, BigNumber processed) {
        // Both totals must reach 1,000,000, and a null for either means locked.
        BigNumber threshold = BigNumber.valueOf(1_000_000L);
        return captured != null && processed != null
                && captured.compareTo(threshold) >= 0
                && processed.compareTo(threshold) >= 0;
    }

    /**
     * Null and negative levels both become zero, so -3 is treated as level 0.
     */
    private static BigInteger normalize(BigInteger value) {
        return value == null ? BigInteger.ZERO : value.max(BigInteger.ZERO);
    }
}
