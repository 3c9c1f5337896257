/*
 * The clock starts when a session is built, and candidates memoises the recipe lookup for each
 * output. visitNode counts distinct keys, and both it and candidates throw PlanningFallback once
 * the node or time budget is exceeded, so one session carries one run's budget.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Node and time budget for one planning run. Candidate recipes are cached per
 * output and each distinct node counts only once against the node budget.
 */
public final class CraftingPlanSession<K> {
    private final int maxNodes;
    private final long startedAtNanos = System.nanoTime();
    private final long budgetNanos;
    private final Map<K, List<WorkbenchRecipe<K>>> candidates = new HashMap<>();
    private final Set<K> visited = new HashSet<>();
    private int visitedNodes;

    public CraftingPlanSession(int maxNodes, long budgetNanos) {
        if (maxNodes < 1) {
            throw new IllegalArgumentException("maxNodes must be positive");
        }
        if (budgetNanos < 1L) {
            throw new IllegalArgumentException("budgetNanos must be positive");
        }
        this.maxNodes = maxNodes;
        this.budgetNanos = budgetNanos;
    }

    public List<WorkbenchRecipe<K>> candidates(K output,
            Function<? super K, ? extends List<WorkbenchRecipe<K>>> loader) {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(loader, "loader");
        this.checkBudget();
        // The loader runs at most once per output per session, and a null or empty result is
        // cached as an empty list. The time budget is checked before the lookup, so even a cached
        // hit can throw.
        return this.candidates.computeIfAbsent(output, key -> {
            List<WorkbenchRecipe<K>> loaded = loader.apply(key);
            return loaded == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(loaded));
        });
    }

    public void visitNode(K key) {
        // Only a first visit increments the count. With maxNodes 2, the third distinct key throws,
        // while revisits of earlier keys only check the clock.
        if (this.visited.add(Objects.requireNonNull(key, "key"))
                && ++this.visitedNodes > this.maxNodes) {
            throw new PlanningFallback("node budget exceeded");
        }
        this.checkBudget();
    }

    public int visitedNodes() {
        return this.visitedNodes;
    }

    public void checkBudget() {
        // Subtracting the two nanoTime readings, rather than comparing absolute values, keeps the
        // check correct even if the counter wraps.
        if (System.nanoTime() - this.startedAtNanos > this.budgetNanos) {
            throw new PlanningFallback(PlanningFallback.Reason.TIME_BUDGET,
                    "planning time budget exceeded");
        }
    }
}
