/*
 * Turns a request for some count of one output into a whole number of processing operations, then
 * scales the pattern's per-operation inputs, outputs and energy by that number. It compares the
 * scaled totals against a snapshot of input stock and an energy budget. plan checks its arguments,
 * looks up the output's yield, and uses scale for the totals and findMissingInputs for shortfalls.
 * An output the pattern does not produce raises PlanningFallback instead of returning a plan.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import appeng.api.stacks.AEItemKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Plans whole processing operations required to emit a requested output. */
public final class ProcessingBatchPlanner {
    public ProcessingBatchPlan plan(
            ProcessingPatternSpec pattern,
            AEItemKey requestedOutput,
            CraftingQuantity requested,
            Map<AEItemKey, CraftingQuantity> availableInputs,
            CraftingQuantity availableEnergyFe) {
        Objects.requireNonNull(pattern, "pattern");
        Objects.requireNonNull(requestedOutput, "requestedOutput");
        Objects.requireNonNull(availableInputs, "availableInputs");
        Objects.requireNonNull(availableEnergyFe, "availableEnergyFe");
        // The requested amount must be a positive whole count. Stock amounts may be zero but must
        // also be whole.
        ProcessingPatternSpec.requireWholeCount(requested, "requested", false);
        availableInputs.forEach((item, amount) -> {
            Objects.requireNonNull(item, "available input key");
            ProcessingPatternSpec.requireWholeCount(amount, "available input", true);
        });

        CraftingQuantity outputPerOperation = pattern.outputsPerOperation().get(requestedOutput);
        if (outputPerOperation == null) {
            throw new PlanningFallback(PlanningFallback.Reason.UNSUPPORTED_RECIPE,
                    "requested output is not produced by the processing pattern");
        }
        // Rounds up so the plan never produces less than asked: 10 requested at 4 per operation
        // gives 3 operations and 12 produced.
        CraftingQuantity craftOperations = requested.ceilDivideByRecipeYield(outputPerOperation);
        Map<AEItemKey, CraftingQuantity> inputTotals = scale(pattern.inputsPerOperation(), craftOperations);
        Map<AEItemKey, CraftingQuantity> outputTotals = scale(pattern.outputsPerOperation(), craftOperations);
        // The plan keeps this copy, so later changes to the caller's map do not change it.
        Map<AEItemKey, CraftingQuantity> inputs = Map.copyOf(availableInputs);
        Map<AEItemKey, CraftingQuantity> missingInputs = findMissingInputs(inputTotals, inputs);
        CraftingQuantity energyTotal = pattern.energyPerOperationFe().multiply(craftOperations);
        // Missing energy is zero once the budget covers the total; otherwise it is the gap, so 500
        // available against 800 needed leaves 300 missing.
        CraftingQuantity missingEnergy = availableEnergyFe.compareTo(energyTotal) >= 0
                ? CraftingQuantity.zero() : energyTotal.subtract(availableEnergyFe);
        return new ProcessingBatchPlan(
                pattern,
                requestedOutput,
                requested,
                craftOperations,
                inputs,
                inputTotals,
                outputTotals,
                missingInputs,
                availableEnergyFe,
                energyTotal,
                missingEnergy);
    }

    /**
     * Multiplies every per-operation amount by the operation count, so 2 per operation over 3
     * operations gives 6. The returned map is immutable.
     */
    static Map<AEItemKey, CraftingQuantity> scale(
            Map<AEItemKey, CraftingQuantity> perOperation,
            CraftingQuantity operations) {
        Map<AEItemKey, CraftingQuantity> scaled = new LinkedHashMap<>();
        perOperation.forEach((item, amount) -> scaled.put(item, amount.multiply(operations)));
        return Map.copyOf(scaled);
    }

    /**
     * An item absent from the stock counts as zero. Only items whose stock falls short appear in
     * the result, each with its shortfall, so needing 6 with 4 on hand records 2. Each looked-up
     * stock is checked as a whole count here too, because this method can be called without plan's
     * checks.
     */
    static Map<AEItemKey, CraftingQuantity> findMissingInputs(
            Map<AEItemKey, CraftingQuantity> required,
            Map<AEItemKey, CraftingQuantity> available) {
        Map<AEItemKey, CraftingQuantity> missing = new LinkedHashMap<>();
        required.forEach((item, amount) -> {
            CraftingQuantity stock = available.getOrDefault(item, CraftingQuantity.zero());
            ProcessingPatternSpec.requireWholeCount(stock, "available input", true);
            if (stock.compareTo(amount) < 0) {
                missing.put(item, amount.subtract(stock));
            }
        });
        return Map.copyOf(missing);
    }
}
