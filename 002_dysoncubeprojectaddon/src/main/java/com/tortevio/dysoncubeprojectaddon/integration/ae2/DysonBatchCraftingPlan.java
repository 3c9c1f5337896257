/*
 * Presents AE2 with a plan whose only pattern is the batch pattern and whose only emitted item is
 * that pattern's output at its full amount. Byte cost, simulation flag, final output, used items
 * and missing items all come from the wrapped source plan, and multiplePaths is fixed to false.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.Map;
import java.util.Objects;

/// Wraps an AE2 plan so that it runs the batch pattern exactly once.
public final class DysonBatchCraftingPlan implements ICraftingPlan {
    private final ICraftingPlan source;
    private final DysonBatchPatternDetails batchPattern;
    private final KeyCounter emittedItems;
    private final Map<IPatternDetails, Long> patternTimes;

    public DysonBatchCraftingPlan(ICraftingPlan source, DysonBatchPatternDetails batchPattern) {
        this.source = Objects.requireNonNull(source, "source");
        this.batchPattern = Objects.requireNonNull(batchPattern, "batchPattern");
        this.emittedItems = new KeyCounter();
        this.emittedItems.add(batchPattern.output().what(), batchPattern.output().amount());
        // This one-entry immutable map replaces the source plan's pattern counts entirely, so the
        // CPU schedules the batch pattern a single time and none of the source's own patterns.
        this.patternTimes = Map.of(batchPattern, 1L);
    }

    @Override public GenericStack finalOutput() { return source.finalOutput(); }
    @Override public long bytes() { return source.bytes(); }
    @Override public boolean simulation() { return source.simulation(); }
    public boolean multiplePaths() { return false; }
    @Override public KeyCounter usedItems() { return source.usedItems(); }
    public KeyCounter emittedItems() { return emittedItems; }
    @Override public KeyCounter missingItems() { return source.missingItems(); }

    @Override public Map<IPatternDetails, Long> patternTimes() {
        return patternTimes;
    }
}
