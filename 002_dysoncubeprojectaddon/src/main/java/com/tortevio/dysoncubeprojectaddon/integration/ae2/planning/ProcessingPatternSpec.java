/*
 * Holds one processing operation's inputs, outputs and energy cost, checked once when built so
 * that planning can scale them without checking again. The compact constructor replaces both maps
 * with immutable copies of positive whole amounts no larger than Long.MAX_VALUE. requireWholeCount
 * is shared with the batch planner's checks on stock.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import appeng.api.stacks.AEItemKey;

import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Immutable per-operation AE2 pattern data used by pure batch planning. */
public record ProcessingPatternSpec(
        ResourceLocation adapterId,
        ResourceLocation recipeId,
        AEItemKey patternKey,
        Map<AEItemKey, CraftingQuantity> inputsPerOperation,
        Map<AEItemKey, CraftingQuantity> outputsPerOperation,
        CraftingQuantity energyPerOperationFe) {
    public ProcessingPatternSpec {
        Objects.requireNonNull(adapterId, "adapterId");
        Objects.requireNonNull(recipeId, "recipeId");
        Objects.requireNonNull(patternKey, "patternKey");
        // Reassigning the component parameters makes the record store the checked copies instead
        // of the caller's maps.
        inputsPerOperation = positiveFiniteCounts(inputsPerOperation, "input");
        outputsPerOperation = positiveFiniteCounts(outputsPerOperation, "output");
        // A pattern with no inputs or no outputs is rejected, so every spec has an output the
        // planner can look up.
        if (inputsPerOperation.isEmpty() || outputsPerOperation.isEmpty()) {
            throw new IllegalArgumentException("processing pattern needs inputs and outputs");
        }
        Objects.requireNonNull(energyPerOperationFe, "energyPerOperationFe");
        // Zero energy per operation is allowed; only negative values are rejected.
        if (energyPerOperationFe.signum() < 0) {
            throw new IllegalArgumentException("energy per operation must not be negative");
        }
    }

    private static Map<AEItemKey, CraftingQuantity> positiveFiniteCounts(
            Map<AEItemKey, CraftingQuantity> counts,
            String role) {
        Objects.requireNonNull(counts, role + "sPerOperation");
        counts.forEach((item, amount) -> {
            Objects.requireNonNull(item, role + " key");
            requireWholeCount(amount, role + " amount", false);
            // Caps a single operation's amount at Long.MAX_VALUE so per-operation amounts stay in
            // the long range.
            if (amount.compareTo(CraftingQuantity.of(Long.MAX_VALUE)) > 0) {
                throw new IllegalArgumentException(role + " per operation exceeds the finite recipe boundary");
            }
        });
        return Map.copyOf(counts);
    }

    /**
     * allowZero separates stock amounts, where zero is valid, from recipe amounts, where it is
     * not. A fractional amount fails either way.
     */
    static void requireWholeCount(CraftingQuantity amount, String role, boolean allowZero) {
        Objects.requireNonNull(amount, role);
        if ((!allowZero && amount.isZero()) || !amount.isWholeNumber()) {
            throw new IllegalArgumentException(
                    role + " must be a " + (allowZero ? "nonnegative" : "positive") + " whole count");
        }
    }
}
