/*
 * Holds the immutable result of planning one workbench batch for a target key: what was requested,
 * what was crafted, what is missing, what stock was used, the surplus, and how many times each
 * recipe ran. The constructor copies each map into an unmodifiable LinkedHashMap, so the plan
 * keeps the caller's iteration order and later changes to the caller's maps do not reach it. The
 * target's total output and whether the plan is complete are worked out from the stored fields on
 * each call, and compile passes the whole plan to CompiledWorkbenchPlan.from.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plan for one workbench batch estimate, keyed by the type parameter {@code K}.
 */
public final class WorkbenchBatchPlan<K> {
    private final K target;
    private final CraftingQuantity requestedAmount;
    private final CraftingQuantity craftedAmount;
    private final Map<K, CraftingQuantity> missingInputs;
    private final Map<K, CraftingQuantity> stockUsed;
    private final Map<K, CraftingQuantity> surplusOutputs;
    /**
     * Recipe run counts, keyed by a string rather than by K.
     */
    private final Map<String, CraftingQuantity> recipeOperations;
    /**
     * Count reported by the planner; this class only stores it.
     */
    private final int visitedNodes;

    public WorkbenchBatchPlan(
        K target,
        CraftingQuantity requestedAmount,
        CraftingQuantity craftedAmount,
        Map<K, CraftingQuantity> missingInputs,
        Map<K, CraftingQuantity> stockUsed,
        Map<K, CraftingQuantity> surplusOutputs,
        Map<String, CraftingQuantity> recipeOperations,
        int visitedNodes
    ) {
        this.target = target;
        this.requestedAmount = requestedAmount;
        this.craftedAmount = craftedAmount;
        this.missingInputs = Collections.unmodifiableMap(new LinkedHashMap<K, CraftingQuantity>(missingInputs));
        this.stockUsed = Collections.unmodifiableMap(new LinkedHashMap<K, CraftingQuantity>(stockUsed));
        this.surplusOutputs = Collections.unmodifiableMap(new LinkedHashMap<K, CraftingQuantity>(surplusOutputs));
        this.recipeOperations = Collections.unmodifiableMap(
            new LinkedHashMap<String, CraftingQuantity>(recipeOperations)
        );
        this.visitedNodes = visitedNodes;
    }

    /**
     * Stock of the target used directly; when the target is absent this is zero.
     */
    public CraftingQuantity stockedTargetAmount() {
        return stockUsed.getOrDefault(target, CraftingQuantity.zero());
    }

    /**
     * For example, 3 taken from stock plus 5 crafted gives 8.
     */
    public CraftingQuantity totalTargetOutput() {
        return stockedTargetAmount().add(craftedAmount);
    }

    public boolean isComplete() {
        // Complete only when nothing is missing and stock plus crafted reaches the request;
        // surplus is allowed.
        return missingInputs.isEmpty() && totalTargetOutput().compareTo(requestedAmount) >= 0;
    }

    public CompiledWorkbenchPlan<K> compile() {
        return CompiledWorkbenchPlan.from(this);
    }

    public K target() {
        return target;
    }

    public CraftingQuantity requestedAmount() {
        return requestedAmount;
    }

    public CraftingQuantity craftedAmount() {
        return craftedAmount;
    }

    public Map<K, CraftingQuantity> missingInputs() {
        return missingInputs;
    }

    public Map<K, CraftingQuantity> stockUsed() {
        return stockUsed;
    }

    public Map<K, CraftingQuantity> surplusOutputs() {
        return surplusOutputs;
    }

    public Map<String, CraftingQuantity> recipeOperations() {
        return recipeOperations;
    }

    public int visitedNodes() {
        return visitedNodes;
    }
}
