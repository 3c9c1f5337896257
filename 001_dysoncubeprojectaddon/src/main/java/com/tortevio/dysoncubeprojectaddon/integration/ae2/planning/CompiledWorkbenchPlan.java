/*
 * from reads a finished WorkbenchBatchPlan. It moves stock of the target out of the input debits
 * into the available amount and puts the freshly crafted target amount among the final outputs.
 * The constructor then copies every map and rejects a plan whose target coverage falls short of
 * the request. After that the object only hands out its fields, and requiresExecution tells
 * callers whether anything must be produced at all.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable flattening of a workbench plan into input debits, final outputs and
 * recipe operations. Construction checks that the plan covers the request.
 */
public final class CompiledWorkbenchPlan<K> {
    private final K target;
    private final CraftingQuantity requestedAmount;
    private final CraftingQuantity availableTargetAmount;
    private final Map<K, CraftingQuantity> inputDebits;
    private final Map<K, CraftingQuantity> finalOutputs;
    private final Map<String, CraftingQuantity> recipeOperations;
    private final int visitedNodes;

    public CompiledWorkbenchPlan(K target, CraftingQuantity requestedAmount,
            CraftingQuantity availableTargetAmount, Map<K, CraftingQuantity> inputDebits,
            Map<K, CraftingQuantity> finalOutputs,
            Map<String, CraftingQuantity> recipeOperations, int visitedNodes) {
        this.target = Objects.requireNonNull(target, "target");
        this.requestedAmount =
                Objects.requireNonNull(requestedAmount, "requestedAmount");
        this.availableTargetAmount = Objects.requireNonNull(
                availableTargetAmount, "availableTargetAmount");
        // Copies into insertion-ordered maps behind unmodifiable views, so later changes to the
        // caller's maps do not reach this plan. A null map fails here with NullPointerException.
        this.inputDebits = Collections.unmodifiableMap(
                new LinkedHashMap<>(inputDebits));
        this.finalOutputs = Collections.unmodifiableMap(
                new LinkedHashMap<>(finalOutputs));
        this.recipeOperations = Collections.unmodifiableMap(
                new LinkedHashMap<>(recipeOperations));
        // Coverage is stock of the target plus its final output. With 100 requested, 30 in stock
        // and 70 crafted gives 100 and passes, while 30 plus 60 throws.
        CraftingQuantity plannedTarget = availableTargetAmount.add(
                finalOutputs.getOrDefault(target, CraftingQuantity.zero()));
        if (visitedNodes < 0 || plannedTarget.compareTo(requestedAmount) < 0) {
            throw new IllegalArgumentException("compiled plan does not satisfy the request");
        }
        this.visitedNodes = visitedNodes;
    }

    /**
     * Converts a complete workbench plan. Stock of the target itself becomes the
     * available target amount instead of an input debit, and newly crafted
     * target output is recorded as a final output.
     */
    public static <K> CompiledWorkbenchPlan<K> from(WorkbenchBatchPlan<K> plan) {
        Objects.requireNonNull(plan, "plan");
        // Missing inputs are checked first, so callers see the MISSING_INPUTS reason rather than
        // the generic incompleteness fallback.
        if (!plan.missingInputs().isEmpty()) {
            throw new PlanningFallback(PlanningFallback.Reason.MISSING_INPUTS,
                    "workbench plan is missing inputs: " + plan.missingInputs());
        }
        if (!plan.isComplete()) {
            throw new PlanningFallback("workbench plan is incomplete");
        }

        Map<K, CraftingQuantity> inputs = new LinkedHashMap<>(plan.stockUsed());
        // remove returns null when the target was not taken from stock, and that null becomes zero
        // below.
        CraftingQuantity alreadyAvailable = inputs.remove(plan.target());
        Map<K, CraftingQuantity> outputs = new LinkedHashMap<>(plan.surplusOutputs());
        // Surplus of the target is dropped and replaced by the crafted amount. The target's final
        // output is therefore exactly what was crafted, and it is omitted when that is zero.
        outputs.remove(plan.target());
        if (!plan.craftedAmount().isZero()) {
            outputs.put(plan.target(), plan.craftedAmount());
        }
        return new CompiledWorkbenchPlan<>(plan.target(), plan.requestedAmount(),
                alreadyAvailable == null
                        ? CraftingQuantity.zero() : alreadyAvailable,
                inputs, outputs, plan.recipeOperations(), plan.visitedNodes());
    }

    /**
     * True as soon as any final output exists, surplus by-products included. A plan served
     * entirely from stock with no outputs needs no run.
     */
    public boolean requiresExecution() {
        return !this.finalOutputs.isEmpty();
    }

    public K target() {
        return this.target;
    }

    public CraftingQuantity requestedAmount() {
        return this.requestedAmount;
    }

    public CraftingQuantity availableTargetAmount() {
        return this.availableTargetAmount;
    }

    public Map<K, CraftingQuantity> inputDebits() {
        return this.inputDebits;
    }

    public Map<K, CraftingQuantity> finalOutputs() {
        return this.finalOutputs;
    }

    public Map<String, CraftingQuantity> recipeOperations() {
        return this.recipeOperations;
    }

    public int visitedNodes() {
        return this.visitedNodes;
    }
}
