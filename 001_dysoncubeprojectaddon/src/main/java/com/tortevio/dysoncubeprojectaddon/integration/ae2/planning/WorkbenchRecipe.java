/*
 * Immutable recipe used by the workbench planner: an id, one output with a positive yield, a
 * non-empty map of positive input amounts, and a safeToExpand flag that WorkbenchMixedAllocator
 * requires before it expands a recipe. The constructor rejects bad arguments with
 * NullPointerException or IllegalArgumentException.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class WorkbenchRecipe<K> {
    private final String id;
    private final K output;
    private final CraftingQuantity outputAmount;
    private final Map<K, CraftingQuantity> inputs;
    private final boolean safeToExpand;

    public WorkbenchRecipe(String id, K output, CraftingQuantity outputAmount,
                           Map<K, CraftingQuantity> inputs, boolean safeToExpand) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(output, "output");
        // An id made only of whitespace is rejected as well as an empty one.
        if (id.trim().isEmpty()) {
            throw new IllegalArgumentException("recipe id must be valid");
        }
        this.outputAmount = requirePositive(outputAmount, "outputAmount");
        Objects.requireNonNull(inputs, "inputs");
        inputs.forEach((key, amount) -> {
            Objects.requireNonNull(key, "recipe input key");
            requirePositive(amount, "recipe input");
        });
        // Copied into a LinkedHashMap, so later changes to the caller's map do not show here and
        // the caller's iteration order is kept; that order fixes the order in which the allocator
        // visits inputs.
        this.inputs = Collections.unmodifiableMap(new LinkedHashMap<>(inputs));
        if (this.inputs.isEmpty()) {
            throw new IllegalArgumentException("recipe must have at least one input");
        }
        this.id = id;
        this.output = output;
        this.safeToExpand = safeToExpand;
    }

    private static CraftingQuantity requirePositive(CraftingQuantity value, String name) {
        Objects.requireNonNull(value, name);
        // Zero and negative amounts both fail the signum check.
        if (value.signum() <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    public String id() { return id; }
    public K output() { return output; }
    public CraftingQuantity outputAmount() { return outputAmount; }
    public Map<K, CraftingQuantity> inputs() { return inputs; }
    public boolean safeToExpand() { return safeToExpand; }
}
