/*
 * Holds one batch's cost per input and three non-negative upgrade levels, validates them on
 * construction, and turns them into capacity, energy cost, energy-bounded input and output amounts
 * through OreProcessingMath. Each calculation first rejects null or negative amounts.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;
import java.util.Objects;

/** Immutable operating terms for one processing batch. */
public record OreProcessingBatchTerms(long costPerInputFe, BigInteger parallelLevel,
                                      BigInteger outputLevel, BigInteger energyLevel) {
    /**
     * Construction fails on a negative unit cost or on any null or negative level, so every later
     * calculation can assume non-negative terms.
     */
    public OreProcessingBatchTerms {
        if (costPerInputFe < 0L) throw new IllegalArgumentException("negative processing cost");
        requireLevel(parallelLevel);
        requireLevel(outputLevel);
        requireLevel(energyLevel);
    }

    public BigNumber parallelCapacity() {
        return OreProcessingMath.parallelCapacity(parallelLevel);
    }

    public BigNumber energyCost(BigNumber totalInput) {
        requireAmount(totalInput);
        return OreProcessingMath.energyCost(totalInput, costPerInputFe, energyLevel);
    }

    /**
     * Limits the input to what the available energy can pay for, never above the parallel
     * capacity; with no unit cost the parallel capacity alone applies.
     */
    public BigNumber maximumInput(BigNumber availableEnergy) {
        requireAmount(availableEnergy);
        BigNumber capacity = parallelCapacity();
        // Zero unit cost short-circuits before maxBatchByEnergy is asked to divide energy by a
        // cost.
        if (costPerInputFe == 0L) return capacity;
        BigNumber energyLimit = OreProcessingMath.maxBatchByEnergy(availableEnergy,
                costPerInputFe, energyLevel);
        // When the energy limit equals the capacity, the capacity is returned.
        return energyLimit.compareTo(capacity) < 0 ? energyLimit : capacity;
    }

    public BigNumber outputAmount(BigNumber totalInput, int recipeOutputCount) {
        requireAmount(totalInput);
        // A zero or negative recipe count is rejected rather than producing an empty or negative
        // output.
        if (recipeOutputCount <= 0) throw new IllegalArgumentException("nonpositive recipe output");
        return OreProcessingMath.outputAmount(totalInput, recipeOutputCount, outputLevel);
    }

    private static void requireLevel(BigInteger level) {
        if (Objects.requireNonNull(level, "level").signum() < 0) {
            throw new IllegalArgumentException("negative processing upgrade");
        }
    }

    /**
     * Null and negative amounts are both rejected before they reach OreProcessingMath.
     */
    private static void requireAmount(BigNumber amount) {
        if (Objects.requireNonNull(amount, "amount").signum() < 0) {
            throw new IllegalArgumentException("negative processing amount");
        }
    }
}
