/*
 * Converts a complete WorkbenchBatchPlan into the figures execution needs: input debits, outputs
 * to produce, and the part of the target already in stock. from rejects plans with missing inputs
 * or short output by throwing PlanningFallback. The constructor then rechecks that stock plus
 * produced target covers the request.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Execution input compiled from a complete workbench plan. */
public record CompiledWorkbenchPlan<K>(
        K target,
        CraftingQuantity requestedAmount,
        CraftingQuantity availableTargetAmount,
        Map<K, CraftingQuantity> inputDebits,
        Map<K, CraftingQuantity> finalOutputs,
        Map<String, CraftingQuantity> recipeOperations,
        int visitedNodes
) {

    public CompiledWorkbenchPlan {
        target = Objects.requireNonNull(target, "target");
        Objects.requireNonNull(requestedAmount, "requestedAmount");
        Objects.requireNonNull(availableTargetAmount, "availableTargetAmount");
        inputDebits = Map.copyOf(inputDebits);
        finalOutputs = Map.copyOf(finalOutputs);
        recipeOperations = Map.copyOf(recipeOperations);
        // Invariant: availableTargetAmount plus the target's entry in finalOutputs is at least
        // requestedAmount. A plan that falls short of the request throws, and so does a negative
        // visitedNodes.
        CraftingQuantity plannedTarget =
                availableTargetAmount.add(
                        finalOutputs.getOrDefault(target, CraftingQuantity.zero()));
        if (visitedNodes < 0 || plannedTarget.compareTo(requestedAmount) < 0) {
            throw new IllegalArgumentException("compiled plan does not satisfy the request");
        }
    }

    public static <K> CompiledWorkbenchPlan<K> from(WorkbenchBatchPlan<K> plan) {
        Objects.requireNonNull(plan, "plan");
        if (!plan.missingInputs().isEmpty()) {
            throw new PlanningFallback(
                    PlanningFallback.Reason.MISSING_INPUTS,
                    "workbench plan is missing inputs: " + plan.missingInputs());
        }
        if (!plan.isComplete()) {
            throw new PlanningFallback("workbench plan is incomplete");
        }
        // The target's own stock is taken out of the debits and reported as available instead.
        // Example: requesting 10 with 4 in stock and 6 crafted gives available 4 and a target
        // output of 6, which meets the check at 10.
        Map<K, CraftingQuantity> inputs = new LinkedHashMap<>(plan.stockUsed());
        CraftingQuantity alreadyAvailable = inputs.remove(plan.target());
        Map<K, CraftingQuantity> outputs = new LinkedHashMap<>(plan.surplusOutputs());
        outputs.remove(plan.target());
        // Any surplus entry for the target is replaced by the crafted amount. A zero crafted
        // amount leaves the target out of the outputs.
        if (!plan.craftedAmount().isZero()) {
            outputs.put(plan.target(), plan.craftedAmount());
        }
        return new CompiledWorkbenchPlan<>(
                plan.target(),
                plan.requestedAmount(),
                alreadyAvailable == null ? CraftingQuantity.zero() : alreadyAvailable,
                inputs,
                outputs,
                plan.recipeOperations(),
                plan.visitedNodes());
    }

    /**
     * False when the request is covered from stock alone and there are no outputs to produce.
     */
    public boolean requiresExecution() {
        return !finalOutputs.isEmpty();
    }
}
