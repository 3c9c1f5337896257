/*
 * Holds one recipe for the batch planner: an id, an output with its amount per batch, input
 * amounts per batch and two flags, with checks at construction.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.Map;
import java.util.Objects;

/// Immutable recipe projection consumed by the batch planner.
public record WorkbenchRecipe<K>(
        String id,
        K output,
        CraftingQuantity outputAmount,
        Map<K, CraftingQuantity> inputs,
        boolean safeToExpand,
        boolean compression) {
    /**
     * Shorthand that sets compression to false.
     */
    public WorkbenchRecipe(
            String id,
            K output,
            CraftingQuantity outputAmount,
            Map<K, CraftingQuantity> inputs,
            boolean safeToExpand) {
        this(id, output, outputAmount, inputs, safeToExpand, false);
    }

    /**
     * Rejects a null or blank id, a null output, a non-positive output amount, null input keys,
     * non-positive input amounts and an empty input map; inputs becomes an unmodifiable copy, so
     * later changes to the caller's map do not reach the record.
     */
    public WorkbenchRecipe {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(output, "output");
        if (id.isBlank()) {
            throw new IllegalArgumentException("recipe id must be valid");
        }
        outputAmount = requirePositive(outputAmount, "outputAmount");
        Objects.requireNonNull(inputs, "inputs");
        inputs.forEach((key, amount) -> {
            Objects.requireNonNull(key, "recipe input key");
            requirePositive(amount, "recipe input");
        });
        inputs = Map.copyOf(inputs);
        if (inputs.isEmpty()) {
            throw new IllegalArgumentException("recipe must have at least one input");
        }
    }

    private static CraftingQuantity requirePositive(
            CraftingQuantity value, String name) {
        Objects.requireNonNull(value, name);
        if (value.signum() <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }
}
