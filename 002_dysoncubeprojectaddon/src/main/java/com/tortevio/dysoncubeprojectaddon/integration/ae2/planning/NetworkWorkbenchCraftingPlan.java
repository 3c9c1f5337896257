/*
 * Presents an already compiled workbench plan to AE2 as a crafting plan for a new output. The
 * constructor accepts only a plan whose target and requested amount match the final output stack
 * and which takes none of the target from stock. AE2 sees no used, emitted or missing items, plus
 * one preview pattern that yields the output.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record NetworkWorkbenchCraftingPlan(
        IGrid grid,
        CompiledWorkbenchPlan<AEItemKey> execution,
        GenericStack finalOutput,
        UUID requestId) implements ICraftingPlan {

    public NetworkWorkbenchCraftingPlan {
        Objects.requireNonNull(grid, "grid");
        Objects.requireNonNull(execution, "execution");
        Objects.requireNonNull(finalOutput, "finalOutput");
        Objects.requireNonNull(requestId, "requestId");
        // For example, a final output of 16 of an item needs an execution that targets that item,
        // has requestedAmount 16 and has a zero available target amount. An amount of 0 or less is
        // refused.
        if (!execution.target().equals(finalOutput.what())
                || finalOutput.amount() <= 0
                || !execution.requestedAmount().equals(CraftingQuantity.of(finalOutput.amount()))
                || !execution.availableTargetAmount().isZero()) {
            throw new IllegalArgumentException("not a new-output workbench plan");
        }
    }

    @Override
    public long bytes() {
        // Scales with planning work at 64 bytes per visited node, with a minimum of 64; for
        // example, 10 nodes report 640.
        return Math.max(1L, execution.visitedNodes()) * 64L;
    }

    @Override
    public boolean simulation() {
        return false;
    }

    public boolean multiplePaths() {
        return false;
    }

    @Override
    public KeyCounter usedItems() {
        // This and the other item counters each return a fresh, empty counter.
        return new KeyCounter();
    }

    public KeyCounter emittedItems() {
        return new KeyCounter();
    }

    @Override
    public KeyCounter missingItems() {
        return new KeyCounter();
    }

    @Override
    public Map<IPatternDetails, Long> patternTimes() {
        // A synthetic pattern with no definition and no inputs, whose only output is the full
        // final output. It is mapped to one use so that a preview shows the result.
        IPatternDetails preview = new IPatternDetails() {
            @Override
            public AEItemKey getDefinition() {
                return null;
            }

            @Override
            public IInput[] getInputs() {
                return new IInput[0];
            }

            @Override
            public GenericStack[] getOutputs() {
                return new GenericStack[]{finalOutput};
            }
        };
        return Map.of(preview, 1L);
    }
}
