/*
 * Chooses one recipe per craftable key, sizes whole batches for a requested target amount, and
 * reports stock used, shortages, surplus and batch counts. plan drives an attempt loop: each
 * attempt resolves recipes breadth-first from the target through resolveRequiredRecipes, orders
 * the graph with topologicalOrder, and planSelected settles demands key by key against a private
 * copy of the available stock. Keys offering several usable recipes are recorded on each attempt,
 * and advanceChoices steps through their combinations like an odometer. RejectedRecipe discards a
 * combination and moves on, while PlanningFallback escapes to the caller. The shared
 * CraftingPlanSession supplies candidates, budget checks and visited-node counts throughout.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;

/**
 * Plans expandable workbench recipes while keeping every recipe application integral.
 *
 * <p>Recipes are expanded in topological order; when several recipes produce the same output, the
 * choices are tried in turn up to a fixed number of attempts.</p>
 */
public final class WorkbenchBatchPlanner<K> {
    /**
     * Upper bound on the recipe-choice combinations plan tries; once it is used up without a
     * return, planning fails with PlanningFallback instead of searching further.
     */
    private static final int MAX_RECIPE_ATTEMPTS = 256;

    /**
     * Thrown inside an attempt when the current recipe choices cannot work: a cycle, only unsafe
     * recipes, or a target with no recipe. plan catches it, keeps its message as the failure
     * reason and advances to the next combination, so unlike PlanningFallback it never leaves this
     * class.
     */
    private static final class RejectedRecipe extends RuntimeException {
        private static final long serialVersionUID = 1L;

        RejectedRecipe(String message) {
            super(message);
        }
    }

    /**
     * Maps a key to its recipes; it is handed to session.candidates, so lookups go through the
     * session rather than being called here directly.
     */
    private final Function<? super K, ? extends List<WorkbenchRecipe<K>>> recipeLoader;

    public WorkbenchBatchPlanner(Function<? super K, ? extends List<WorkbenchRecipe<K>>> recipeLoader) {
        this.recipeLoader = Objects.requireNonNull(recipeLoader, "recipeLoader");
    }

    /**
     * Returns the first complete plan found across attempts. Failing that, it returns the first
     * incomplete one, which lists missing inputs, and throws PlanningFallback only when no attempt
     * produced any plan. available is only read, through positiveCopy.
     */
    public WorkbenchBatchPlan<K> plan(K target, CraftingQuantity requestedAmount,
                                      Map<K, CraftingQuantity> available,
                                      CraftingPlanSession<K> session) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(requestedAmount, "requestedAmount");
        Objects.requireNonNull(available, "available");
        Objects.requireNonNull(session, "session");
        if (requestedAmount.signum() <= 0) {
            throw new IllegalArgumentException("requestedAmount must be positive");
        }

        // Index into each key's id-sorted usable recipes; a key absent from this map means index
        // 0.
        Map<K, Integer> choices = new LinkedHashMap<>();
        WorkbenchBatchPlan<K> firstIncomplete = null;
        String lastRejection = "no expandable workbench recipe";
        for (int attempt = 0; attempt < MAX_RECIPE_ATTEMPTS; attempt++) {
            session.checkBudget();
            // Recreated on each attempt because which keys have alternatives depends on the
            // recipes chosen upstream; chooseRecipe fills it in discovery order, which
            // advanceChoices relies on.
            Map<K, Integer> alternatives = new LinkedHashMap<>();
            try {
                WorkbenchBatchPlan<K> plan = planSelected(target, requestedAmount, available, session, choices,
                        alternatives, false);
                if (plan.isComplete()) {
                    return plan;
                }
                if (firstIncomplete == null) {
                    firstIncomplete = plan;
                }
                // A second pass lets keys with several recipes split production across them using
                // spare stock. If that still falls short, WorkbenchMixedAllocator gets the same
                // choices and alternatives, and any non-null result from it is returned as is.
                if (!alternatives.isEmpty()) {
                    WorkbenchBatchPlan<K> mixed = planSelected(target, requestedAmount, available, session, choices,
                            alternatives, true);
                    if (mixed.isComplete()) {
                        return mixed;
                    }
                    WorkbenchBatchPlan<K> nested = new WorkbenchMixedAllocator<>(recipeLoader, session, choices,
                            alternatives).plan(target, requestedAmount, positiveCopy(available));
                    if (nested != null) {
                        return nested;
                    }
                }
            } catch (RejectedRecipe rejected) {
                lastRejection = rejected.getMessage();
            }
            // Runs after rejected and incomplete attempts alike; once every combination of the
            // current alternatives is used up, the earliest incomplete plan is preferred over
            // reporting the last rejection.
            if (!advanceChoices(choices, alternatives)) {
                if (firstIncomplete != null) {
                    return firstIncomplete;
                }
                throw new PlanningFallback(lastRejection);
            }
        }
        throw new PlanningFallback("recipe choice budget exceeded");
    }

    /**
     * One planning pass for fixed choices, drawing down a private stock copy. Keys are visited
     * outputs-first, so each key is reached only after every consumer has added its demand. Stock
     * is used before any batch is scheduled, batches are rounded up to whole operations, and any
     * overshoot is recorded as surplus. Example: need 10, stock 3, yield 4 gives 3 used, 7 left, 2
     * operations, output 8 and surplus 1, and each input's demand grows by twice its per-operation
     * amount.
     */
    private WorkbenchBatchPlan<K> planSelected(K target,
                                               CraftingQuantity requestedAmount,
                                               Map<K, CraftingQuantity> available,
                                               CraftingPlanSession<K> session,
                                               Map<K, Integer> choices,
                                               Map<K, Integer> alternatives,
                                               boolean mixStockedPatterns) {
        Map<K, CraftingQuantity> stock = positiveCopy(available);
        CraftingQuantity targetUsed = stock.getOrDefault(target, CraftingQuantity.zero()).min(requestedAmount);
        // Stock alone covers the target, so no recipes are resolved and visited nodes are reported
        // as 0.
        if (targetUsed.compareTo(requestedAmount) == 0) {
            return new WorkbenchBatchPlan<>(target, requestedAmount, CraftingQuantity.zero(),
                    Map.of(), Map.of(target, targetUsed), Map.of(), Map.of(), 0);
        }

        Map<K, WorkbenchRecipe<K>> selectedRecipes =
                resolveRequiredRecipes(target, requestedAmount, stock, session, choices, alternatives);
        List<K> order = topologicalOrder(selectedRecipes);
        Map<K, CraftingQuantity> demands = new LinkedHashMap<>();
        demands.put(target, requestedAmount);
        Map<K, CraftingQuantity> missing = new LinkedHashMap<>();
        Map<K, CraftingQuantity> used = new LinkedHashMap<>();
        Map<K, CraftingQuantity> surplus = new LinkedHashMap<>();
        Map<String, CraftingQuantity> operations = new LinkedHashMap<>();
        CraftingQuantity crafted = CraftingQuantity.zero();
        // Keys already processed; consumeStockedPatterns reads this to tell whose demand is final.
        Set<K> settled = new HashSet<>();
        for (K key : order) {
            session.checkBudget();
            settled.add(key);
            CraftingQuantity need = demands.getOrDefault(key, CraftingQuantity.zero());
            if (need.isZero()) {
                continue;
            }
            CraftingQuantity stockUsed = stock.getOrDefault(key, CraftingQuantity.zero()).min(need);
            if (!stockUsed.isZero()) {
                merge(used, key, stockUsed);
                stock.put(key, stock.getOrDefault(key, CraftingQuantity.zero()).subtract(stockUsed));
                need = need.subtract(stockUsed);
            }
            if (need.isZero()) {
                continue;
            }
            WorkbenchRecipe<K> recipe = selectedRecipes.get(key);
            // A key with no chosen recipe turns an intermediate shortfall into a missing input,
            // but the target itself must be craftable, so that combination is rejected.
            if (recipe == null) {
                if (key.equals(target)) {
                    throw new RejectedRecipe("target has no expandable workbench recipe: " + target);
                }
                merge(missing, key, need);
                continue;
            }
            CraftingQuantity mixedOutput = mixStockedPatterns
                    ? consumeStockedPatterns(key, recipe, need, stock, demands, settled, selectedRecipes, used, operations, session)
                    : CraftingQuantity.zero();
            if (!mixedOutput.isZero()) {
                if (key.equals(target)) {
                    crafted = mixedOutput;
                }
                // Mixed output covered the need, possibly overshooting by a rounded-up batch, so
                // the preferred recipe adds no operations and no input demand for this key.
                if (mixedOutput.compareTo(need) >= 0) {
                    CraftingQuantity surplusAmount = mixedOutput.subtract(need);
                    if (!surplusAmount.isZero()) {
                        merge(surplus, key, surplusAmount);
                    }
                    continue;
                }
                need = need.subtract(mixedOutput);
            }
            CraftingQuantity operationCount = need.ceilDivideByRecipeYield(recipe.outputAmount());
            merge(operations, recipe.id(), operationCount);
            CraftingQuantity output = operationCount.multiply(recipe.outputAmount());
            // Guard for the case where CraftingQuantity precision makes whole batches fall short
            // of the need; it aborts planning entirely rather than only the current combination.
            if (output.compareTo(need) < 0) {
                throw new PlanningFallback("recipe batch cannot reach requested output at Flux precision");
            }
            if (key.equals(target)) {
                crafted = crafted.add(output);
            }
            CraftingQuantity outputSurplus = output.subtract(need);
            if (!outputSurplus.isZero()) {
                merge(surplus, key, outputSurplus);
            }
            // Input demand is added only here, for batches of the selected recipe; inputs used by
            // mixed patterns were already taken from stock and recorded as used.
            for (Map.Entry<K, CraftingQuantity> input : recipe.inputs().entrySet()) {
                merge(demands, input.getKey(), input.getValue().multiply(operationCount));
            }
        }
        return new WorkbenchBatchPlan<>(target, requestedAmount, crafted,
                missing, used, surplus, operations, session.visitedNodes());
    }

    /**
     * Splits need across all eligible recipes for output, starting at the preferred one and
     * rotating through the rest in id order, using only stock not reserved for later keys. It
     * returns zero when fewer than two recipes qualify, leaving the caller to use the preferred
     * recipe alone. Each candidate gets the operations the remaining need asks for, rounded up and
     * capped by its scarcest input. Example: need 10 with preferred yield 4 and stock for 2
     * operations gives 8; a next recipe with yield 3 runs ceil(2/3)=1 for 11 in all, and the
     * caller books 1 as surplus.
     */
    private CraftingQuantity consumeStockedPatterns(K output,
                                                    WorkbenchRecipe<K> preferred,
                                                    CraftingQuantity need,
                                                    Map<K, CraftingQuantity> stock,
                                                    Map<K, CraftingQuantity> demands,
                                                    Set<K> settled,
                                                    Map<K, WorkbenchRecipe<K>> selectedRecipes,
                                                    Map<K, CraftingQuantity> used,
                                                    Map<String, CraftingQuantity> operations,
                                                    CraftingPlanSession<K> session) {
        List<WorkbenchRecipe<K>> candidates = new ArrayList<>();
        for (WorkbenchRecipe<K> candidate : session.candidates(output, recipeLoader)) {
            session.checkBudget();
            // Candidates that consume output, directly or through the selected graph, are skipped
            // so that mixing cannot create a cycle.
            if (!candidate.output().equals(output) || !candidate.safeToExpand()
                    || candidate.inputs().keySet().stream()
                    .anyMatch(input -> input.equals(output) || dependsOn(selectedRecipes, input, output))) {
                continue;
            }
            candidates.add(candidate);
        }
        if (candidates.size() < 2) {
            return CraftingQuantity.zero();
        }
        candidates.sort(Comparator.comparing(WorkbenchRecipe::id));
        // preferred came from the same session candidates; if it is not among them now, the
        // candidate list no longer matches the resolved graph.
        int start = candidates.indexOf(preferred);
        if (start < 0) {
            throw new PlanningFallback("recipe graph changed during planning");
        }

        CraftingQuantity crafted = CraftingQuantity.zero();
        for (int offset = 0; offset < candidates.size() && crafted.compareTo(need) < 0; offset++) {
            session.checkBudget();
            WorkbenchRecipe<K> candidate = candidates.get((start + offset) % candidates.size());
            CraftingQuantity operationCount = need.subtract(crafted).ceilDivideByRecipeYield(candidate.outputAmount());
            for (Map.Entry<K, CraftingQuantity> input : candidate.inputs().entrySet()) {
                session.checkBudget();
                CraftingQuantity available = stock.getOrDefault(input.getKey(), CraftingQuantity.zero());
                // Demand on unsettled inputs will still be drawn from stock later, so that amount
                // is held back; while a consumer of the input is still unsettled, all its stock is.
                CraftingQuantity reservedByDownstream = settled.contains(input.getKey())
                        ? CraftingQuantity.zero()
                        : consumersSettled(selectedRecipes, settled, input.getKey())
                        ? demands.getOrDefault(input.getKey(), CraftingQuantity.zero())
                        : available;
                CraftingQuantity spare = available.compareTo(reservedByDownstream) > 0
                        ? available.subtract(reservedByDownstream)
                        : CraftingQuantity.zero();
                // Caps operations at the whole applications this input's spare stock can pay for;
                // a zero cap drops the candidate.
                operationCount = operationCount.min(spare.floorDivideByRecipeInput(input.getValue()));
                if (operationCount.isZero()) {
                    break;
                }
            }
            if (operationCount.isZero()) {
                continue;
            }
            // Stock is debited only after every input has allowed the count, so a dropped
            // candidate leaves stock untouched.
            for (Map.Entry<K, CraftingQuantity> input : candidate.inputs().entrySet()) {
                session.visitNode(input.getKey());
                CraftingQuantity amount = input.getValue().multiply(operationCount);
                stock.put(input.getKey(), stock.get(input.getKey()).subtract(amount));
                merge(used, input.getKey(), amount);
            }
            merge(operations, candidate.id(), operationCount);
            crafted = crafted.add(candidate.outputAmount().multiply(operationCount));
        }
        return crafted;
    }

    /** True when every selected recipe consuming the key has already been settled. */
    private boolean consumersSettled(Map<K, WorkbenchRecipe<K>> selectedRecipes, Set<K> settled, K key) {
        for (Map.Entry<K, WorkbenchRecipe<K>> entry : selectedRecipes.entrySet()) {
            WorkbenchRecipe<K> recipe = entry.getValue();
            // Null entries are keys without a chosen recipe and consume nothing.
            if (recipe != null && recipe.inputs().containsKey(key) && !settled.contains(entry.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds which keys need recipes and picks one for each, breadth-first from the target. Demand
     * is gross: stock is compared but never drawn down. expandedOutputs records how much of each
     * key scheduled batches already cover, so a key requeued after more demand arrives expands
     * only the extra shortage. Example: demand 5, stock 0 and yield 4 give 2 batches (8); when
     * demand later rises to 10, ceil(2/4)=1 more batch is added, 12 in all. Only the recipe
     * selection is returned; planSelected recomputes the exact quantities.
     */
    private Map<K, WorkbenchRecipe<K>> resolveRequiredRecipes(K target,
                                                              CraftingQuantity requestedAmount,
                                                              Map<K, CraftingQuantity> stock,
                                                              CraftingPlanSession<K> session,
                                                              Map<K, Integer> choices,
                                                              Map<K, Integer> alternatives) {
        // Every reached key becomes a map key; its value stays null until a recipe is chosen, and
        // stays null for leaves and keys with no candidate.
        Map<K, WorkbenchRecipe<K>> selectedRecipes = new LinkedHashMap<>();
        Set<K> missingRecipes = new HashSet<>();
        Map<K, CraftingQuantity> expandedDemands = new LinkedHashMap<>();
        Map<K, CraftingQuantity> expandedOutputs = new HashMap<>();
        ArrayDeque<K> queue = new ArrayDeque<>();
        // Mirrors the queue's contents so a key is never queued twice at once but can be queued
        // again after removal.
        Set<K> queued = new HashSet<>();
        addUnresolvedNode(selectedRecipes, target, session);
        expandedDemands.put(target, requestedAmount);
        queue.add(target);
        queued.add(target);
        while (!queue.isEmpty()) {
            session.checkBudget();
            K key = queue.remove();
            queued.remove(key);
            CraftingQuantity need = expandedDemands.getOrDefault(key, CraftingQuantity.zero());
            CraftingQuantity shortage = need.compareTo(stock.getOrDefault(key, CraftingQuantity.zero())) > 0
                    ? need.subtract(stock.getOrDefault(key, CraftingQuantity.zero()))
                    : CraftingQuantity.zero();
            WorkbenchRecipe<K> recipe = selectedRecipes.get(key);
            // Keys covered by stock, or already known to lack a recipe, are not expanded.
            if (shortage.isZero() || missingRecipes.contains(key)) {
                continue;
            }
            if (recipe == null) {
                recipe = chooseRecipe(key, session.candidates(key, recipeLoader), choices, alternatives);
                if (recipe == null) {
                    missingRecipes.add(key);
                    continue;
                }
                selectedRecipes.put(key, recipe);
                // The edge from key to input closes a cycle if input already leads back to key
                // through selected recipes; rejecting lets plan try another combination.
                for (K input : recipe.inputs().keySet()) {
                    if (input.equals(key) || dependsOn(selectedRecipes, input, key)) {
                        throw new RejectedRecipe("cyclic workbench recipe graph");
                    }
                    addUnresolvedNode(selectedRecipes, input, session);
                }
            }
            CraftingQuantity expanded = expandedOutputs.getOrDefault(key, CraftingQuantity.zero());
            if (shortage.compareTo(expanded) <= 0) {
                continue;
            }
            CraftingQuantity extra = shortage.subtract(expanded);
            CraftingQuantity batches = extra.ceilDivideByRecipeYield(recipe.outputAmount());
            CraftingQuantity produced = batches.multiply(recipe.outputAmount());
            if (produced.compareTo(extra) < 0) {
                throw new PlanningFallback("recipe batch cannot reach requested output at Flux precision");
            }
            expandedOutputs.put(key, expanded.add(produced));
            for (Map.Entry<K, CraftingQuantity> input : recipe.inputs().entrySet()) {
                merge(expandedDemands, input.getKey(), input.getValue().multiply(batches));
                if (queued.add(input.getKey())) {
                    queue.add(input.getKey());
                }
            }
        }
        return selectedRecipes;
    }

    /**
     * Breadth-first walk from start through the inputs of selected recipes, true if target is
     * reachable; keys with null recipes end a path.
     */
    private boolean dependsOn(Map<K, WorkbenchRecipe<K>> selectedRecipes, K start, K target) {
        Set<K> visited = new HashSet<>();
        ArrayDeque<K> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            K key = queue.remove();
            if (!visited.add(key)) {
                continue;
            }
            if (key.equals(target)) {
                return true;
            }
            WorkbenchRecipe<K> recipe = selectedRecipes.get(key);
            if (recipe != null) {
                queue.addAll(recipe.inputs().keySet());
            }
        }
        return false;
    }

    /**
     * Registers a newly reached key with a null recipe and counts it once on the session; the
     * containsKey check keeps a chosen recipe from being overwritten.
     */
    private void addUnresolvedNode(Map<K, WorkbenchRecipe<K>> selectedRecipes, K key, CraftingPlanSession<K> session) {
        if (!selectedRecipes.containsKey(key)) {
            session.visitNode(key);
            selectedRecipes.put(key, null);
        }
    }

    /**
     * Kahn's algorithm, where a key's count is the number of selected recipes consuming it, so
     * keys nobody consumes come first and each key follows all its consumers. Example: T made from
     * A and B, and A made from B, gives counts T 0, A 1, B 2 and the order T, A, B. Keys that
     * never reach zero mean a cycle, and the combination is rejected.
     */
    private List<K> topologicalOrder(Map<K, WorkbenchRecipe<K>> selectedRecipes) {
        Map<K, Integer> remainingOutputs = new LinkedHashMap<>();
        selectedRecipes.keySet().forEach(key -> remainingOutputs.put(key, 0));
        for (WorkbenchRecipe<K> recipe : selectedRecipes.values()) {
            if (recipe == null) {
                continue;
            }
            // An input missing from the map means the recipes no longer match the keys registered
            // during resolution.
            recipe.inputs().keySet().forEach(input -> remainingOutputs.compute(input, (key, value) -> {
                if (value == null) {
                    throw new PlanningFallback("recipe graph changed during planning");
                }
                return value + 1;
            }));
        }
        Queue<K> queue = new ArrayDeque<>();
        remainingOutputs.forEach((key, count) -> {
            if (count == 0) {
                queue.add(key);
            }
        });
        List<K> order = new ArrayList<>(selectedRecipes.size());
        while (!queue.isEmpty()) {
            K key = queue.remove();
            order.add(key);
            WorkbenchRecipe<K> recipe = selectedRecipes.get(key);
            if (recipe == null) {
                continue;
            }
            for (K input : recipe.inputs().keySet()) {
                int next = remainingOutputs.compute(input, (ignored, value) -> value - 1);
                if (next == 0) {
                    queue.add(input);
                }
            }
        }
        if (order.size() != selectedRecipes.size()) {
            throw new RejectedRecipe("cyclic workbench recipe graph");
        }
        return order;
    }

    /**
     * Keeps the safe recipes whose output is key and sorts them by id, so the same index picks the
     * same recipe across attempts. It returns null when no candidate produces key, and rejects the
     * combination when producing candidates exist but none is safe to expand. More than one usable
     * recipe is recorded in alternatives for advanceChoices.
     */
    private WorkbenchRecipe<K> chooseRecipe(K key,
                                            List<WorkbenchRecipe<K>> candidates,
                                            Map<K, Integer> choices,
                                            Map<K, Integer> alternatives) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        List<WorkbenchRecipe<K>> usable = new ArrayList<>();
        for (WorkbenchRecipe<K> candidate : candidates) {
            if (candidate != null && candidate.output().equals(key) && candidate.safeToExpand()) {
                usable.add(candidate);
            }
        }
        if (usable.isEmpty()) {
            if (candidates.stream().anyMatch(candidate -> candidate != null && candidate.output().equals(key))) {
                throw new RejectedRecipe("recipe is dynamic or unsafe: " + key);
            }
            return null;
        }
        usable.sort(Comparator.comparing(WorkbenchRecipe::id));
        if (usable.size() > 1) {
            alternatives.put(key, usable.size());
        }
        return usable.get(choices.getOrDefault(key, 0));
    }

    /**
     * Advances choices like an odometer over alternatives, with the last-discovered key turning
     * fastest. A key that overflows is reset to index 0 by removal and carries into the previous
     * key. After a successful step, only the choices for that key and earlier keys are kept.
     * Example with A:2 and B:3: B goes to 1, then 2, then A becomes 1 with B reset, then B goes to
     * 1, then 2, then false.
     */
    private boolean advanceChoices(Map<K, Integer> choices, Map<K, Integer> alternatives) {
        List<K> keys = new ArrayList<>(alternatives.keySet());
        for (int i = keys.size() - 1; i >= 0; i--) {
            K key = keys.get(i);
            int next = choices.getOrDefault(key, 0) + 1;
            if (next < alternatives.get(key)) {
                choices.put(key, next);
                choices.keySet().retainAll(keys.subList(0, i + 1));
                return true;
            }
            choices.remove(key);
        }
        return false;
    }

    /**
     * Copies stock so planning can debit it freely; null keys, null amounts and negatives are
     * rejected, and zeros are dropped, so every entry left is positive.
     */
    private static <K> Map<K, CraftingQuantity> positiveCopy(Map<K, CraftingQuantity> source) {
        Map<K, CraftingQuantity> result = new HashMap<>();
        source.forEach((key, quantity) -> {
            if (key == null || quantity == null || quantity.signum() < 0) {
                throw new IllegalArgumentException("available amounts must be non-negative");
            }
            if (quantity.signum() > 0) {
                result.put(key, quantity);
            }
        });
        return result;
    }

    private static <K> void merge(Map<K, CraftingQuantity> target, K key, CraftingQuantity amount) {
        target.merge(key, amount, CraftingQuantity::add);
    }
}
