/*
 * Immutable snapshot of one processing batch that checks itself on construction. The operation
 * count, input debits, outputs and energy must follow from the pattern and the request. The
 * missing inputs and missing energy must follow from the stock and energy snapshots. isReady then
 * reports whether nothing is missing.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import appeng.api.stacks.AEItemKey;

import java.util.Map;
import java.util.Objects;

public record ProcessingBatchPlan(
        ProcessingPatternSpec pattern,
        AEItemKey requestedOutput,
        CraftingQuantity requestedAmount,
        CraftingQuantity operationCount,
        Map<AEItemKey, CraftingQuantity> availableInputs,
        Map<AEItemKey, CraftingQuantity> inputDebits,
        Map<AEItemKey, CraftingQuantity> outputs,
        Map<AEItemKey, CraftingQuantity> missingInputs,
        CraftingQuantity availableEnergyFe,
        CraftingQuantity energyRequiredFe,
        CraftingQuantity missingEnergyFe) {

    public ProcessingBatchPlan {
        Objects.requireNonNull(pattern, "pattern");
        Objects.requireNonNull(requestedOutput, "requestedOutput");
        ProcessingPatternSpec.requireWholeCount(requestedAmount, "requestedAmount", false);
        ProcessingPatternSpec.requireWholeCount(operationCount, "operationCount", false);
        availableInputs = Map.copyOf(availableInputs);
        inputDebits = Map.copyOf(inputDebits);
        outputs = Map.copyOf(outputs);
        missingInputs = Map.copyOf(missingInputs);
        Objects.requireNonNull(availableEnergyFe, "availableEnergyFe");
        Objects.requireNonNull(energyRequiredFe, "energyRequiredFe");
        Objects.requireNonNull(missingEnergyFe, "missingEnergyFe");
        availableInputs.forEach((key, amount) -> {
            Objects.requireNonNull(key, "available input key");
            ProcessingPatternSpec.requireWholeCount(amount, "available input", true);
        });
        // A null yield means the pattern does not produce the requested output, and the plan is
        // rejected.
        CraftingQuantity yield = pattern.outputsPerOperation().get(requestedOutput);
        CraftingQuantity plannedOutput = outputs.get(requestedOutput);
        // Each derived field is recomputed with ProcessingBatchPlanner's own helpers and compared.
        // A plan can therefore be built only from values that match the planner's scaling of the
        // per-operation maps and energy.
        if (yield == null
                || plannedOutput == null
                || !operationCount.equals(requestedAmount.ceilDivideByRecipeYield(yield))
                || !inputDebits.equals(ProcessingBatchPlanner.scale(pattern.inputsPerOperation(), operationCount))
                || !outputs.equals(ProcessingBatchPlanner.scale(pattern.outputsPerOperation(), operationCount))
                || plannedOutput.compareTo(requestedAmount) < 0
                || !energyRequiredFe.equals(pattern.energyPerOperationFe().multiply(operationCount))
                || missingEnergyFe.compareTo(energyRequiredFe) > 0) {
            throw new IllegalArgumentException("processing plan does not match the specified operation batch");
        }
        // The missing inputs must equal what the planner derives from these debits and the
        // available inputs, so a stale or hand-edited shortfall map is rejected.
        var expectedMissing = ProcessingBatchPlanner.findMissingInputs(inputDebits, availableInputs);
        if (!missingInputs.equals(expectedMissing)) {
            throw new IllegalArgumentException("missing inputs do not match the inventory snapshot");
        }
        // Missing energy is the shortfall, or zero when there is none. For example, 500 FE
        // required with 200 available gives 300, and 600 available gives zero.
        var expectedMissingEnergy = availableEnergyFe.compareTo(energyRequiredFe) >= 0
                ? CraftingQuantity.zero()
                : energyRequiredFe.subtract(availableEnergyFe);
        if (!missingEnergyFe.equals(expectedMissingEnergy)) {
            throw new IllegalArgumentException("missing energy does not match the energy snapshot");
        }
    }

    public boolean isReady() {
        // A plan that is not ready is still a valid plan; it keeps its shortfalls in missingInputs
        // and missingEnergyFe.
        return missingInputs.isEmpty() && missingEnergyFe.isZero();
    }
}
