/*
 * Rebuilds the network source snapshot for batch planning, passing the cells through unchanged and
 * recomputing the item amounts. Entries without a cell are measured again with a simulated
 * extraction, and entries that end at zero are dropped. The rest are summed per item into the
 * available map, and each item keeps its source list in the original order. Returns null when no
 * base snapshot is available.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchSourceAllocator;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BatchPlanSources {
    private BatchPlanSources() {
    }

    static DysonNetworkBatchSources.Snapshot snapshot(
            IGrid grid,
            IActionSource source
    ) {
        DysonNetworkBatchSources.Snapshot original =
                DysonNetworkBatchSources.snapshot(grid, source);
        if (original == null) {
            return null;
        }
        Map<AEItemKey, CraftingQuantity> available =
                new LinkedHashMap<>();
        Map<AEItemKey, List<BatchSourceAllocator.Source<
                AEItemKey,
                DysonNetworkBatchSources.Source
                >>> sources = new LinkedHashMap<>();
        original.sources().forEach((key, entries) -> {
            for (var entry : entries) {
                DysonNetworkBatchSources.Source origin = entry.token();
                CraftingQuantity accessible = entry.amount();
                // Sources without a cell are re-checked against the network with a simulated extraction.
                if (origin.cell() == null) {
                    // An amount that is not exact as a long counts as 0 here, and a non-positive
                    // bound skips the network call entirely.
                    long bounded = accessible.toFluxValue()
                            .getExactEnergyLong()
                            .orElse(0L);
                    // SIMULATE leaves the network untouched and returns what it would hand over up
                    // to the bound. For example, a source listed with 500 that can only yield 320
                    // is recorded as 320.
                    accessible = CraftingQuantity.of(
                            bounded <= 0L ? 0L : origin.network().extract(
                                    key,
                                    bounded,
                                    Actionable.SIMULATE,
                                    source
                            )
                    );
                }
                add(available, sources, key, origin, accessible);
            }
        });
        Map<AEItemKey, List<BatchSourceAllocator.Source<
                AEItemKey,
                DysonNetworkBatchSources.Source
                >>> copied = new LinkedHashMap<>();
        // Each source list is copied to an unmodifiable one. Map.copyOf keeps the entries but not
        // the insertion order of the keys.
        sources.forEach((key, entries) -> copied.put(key, List.copyOf(entries)));
        return new DysonNetworkBatchSources.Snapshot(
                Map.copyOf(available),
                Map.copyOf(copied),
                original.cells()
        );
    }

    private static void add(
            Map<AEItemKey, CraftingQuantity> available,
            Map<AEItemKey, List<BatchSourceAllocator.Source<
                    AEItemKey,
                    DysonNetworkBatchSources.Source
                    >>> sources,
            AEItemKey key,
            DysonNetworkBatchSources.Source origin,
            CraftingQuantity amount
    ) {
        // Skipping zero amounts means an item whose sources all come to zero appears in neither
        // map.
        if (amount.isZero()) {
            return;
        }
        // merge sums every source of the same item into one available quantity.
        available.merge(key, amount, CraftingQuantity::add);
        sources.computeIfAbsent(key, ignored -> new ArrayList<>())
                .add(new BatchSourceAllocator.Source<>(key, origin, amount));
    }
}
