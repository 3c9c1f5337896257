/*
 * Holds the limits and the cache for one planning run. candidates loads the recipe list for an
 * output once and serves later calls from the cache. visitNode counts distinct keys against
 * maxNodes. Both also check the time elapsed since construction against budgetNanos, and breaking
 * either limit throws PlanningFallback.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/** Per-run memoization of recipe candidates with node and time budgets. */
public final class CraftingPlanSession<K> {
    private final int maxNodes;
    /**
     * The time budget is measured from construction, so the clock runs even before the first call.
     */
    private final long startedAtNanos = System.nanoTime();
    private final long budgetNanos;
    private final Map<K, List<WorkbenchRecipe<K>>> candidates = new HashMap<>();
    private final Set<K> visited = new HashSet<>();
    private int visitedNodes;

    public CraftingPlanSession(int maxNodes, long budgetNanos) {
        if (maxNodes < 1) {
            throw new IllegalArgumentException("maxNodes must be positive");
        }
        if (budgetNanos < 1) {
            throw new IllegalArgumentException("budgetNanos must be positive");
        }
        this.maxNodes = maxNodes;
        this.budgetNanos = budgetNanos;
    }

    public List<WorkbenchRecipe<K>> candidates(
            K output,
            Function<? super K, ? extends List<WorkbenchRecipe<K>>> loader
    ) {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(loader, "loader");
        checkBudget();
        // The loader runs at most once per output, and a null result is cached as an empty list.
        // The budget check runs before this, so an expired session never loads.
        return candidates.computeIfAbsent(output, key -> {
            List<WorkbenchRecipe<K>> loaded = loader.apply(key);
            return loaded == null ? List.of() : List.copyOf(loaded);
        });
    }

    public void visitNode(K key) {
        // Visiting a key again costs nothing. With maxNodes 3, the fourth distinct key throws, and
        // visitedNodes already counts it.
        if (visited.add(Objects.requireNonNull(key, "key")) && ++visitedNodes > maxNodes) {
            throw new PlanningFallback("node budget exceeded");
        }
        checkBudget();
    }

    public int visitedNodes() {
        return visitedNodes;
    }

    public void checkBudget() {
        if (System.nanoTime() - startedAtNanos > budgetNanos) {
            throw new PlanningFallback("planning time budget exceeded");
        }
    }
}
