/*
 * Works out how to craft a requested amount of a target item from workbench recipes, trying one
 * combination of recipe choices per attempt. Each attempt resolves the recipe graph breadth-first
 * from the target and orders it so that every consumer comes before its inputs. It then walks that
 * order, taking stock first, then computing batches and surplus and pushing input demand downward.
 * The `choices` map holds a per-item recipe index that `advanceChoices` steps like an odometer. A
 * `RejectedRecipe` ends only the current combination, while `PlanningFallback` propagates to the
 * caller.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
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

/** Workbench-only planner. Tries recipe choices in turn, handling recipe scarcity, overproduction and buffered surplus; cyclic recipe graphs are rejected. */
public final class WorkbenchBatchPlanner<K> {
    /**
     * Each attempt covers one combination of recipe choices. If a graph has more combinations than
     * this cap, `plan` throws the budget-exceeded fallback.
     */
    private static final int MAX_RECIPE_ATTEMPTS = 256;
    /**
     * Never invoked directly here: it is handed to `session.candidates` and to the mixed
     * allocator, which obtain recipe lists through it.
     */
    private final Function<? super K, ? extends List<WorkbenchRecipe<K>>> recipeLoader;

    public WorkbenchBatchPlanner(Function<? super K, ? extends List<WorkbenchRecipe<K>>> recipeLoader) {
        this.recipeLoader = Objects.requireNonNull(recipeLoader, "recipeLoader");
    }

    public WorkbenchBatchPlan<K> plan(K target, CraftingQuantity requestedAmount, Map<K, CraftingQuantity> available,
            CraftingPlanSession<K> session) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(requestedAmount, "requestedAmount");
        Objects.requireNonNull(available, "available");
        Objects.requireNonNull(session, "session");
        if (requestedAmount.signum() <= 0) throw new IllegalArgumentException("requestedAmount must be positive");
        // Maps an item to an index into its id-sorted valid recipes, and an absent entry means
        // index 0. Because it starts empty, the first attempt picks the lowest-id recipe for every
        // item.
        Map<K, Integer> choices = new LinkedHashMap<>();
        // The first incomplete plan is kept as the answer for when no combination of choices
        // completes.
        WorkbenchBatchPlan<K> firstGap = null;
        String lastRejection = "no expandable workbench recipe";
        for (int attempt = 0; attempt < MAX_RECIPE_ATTEMPTS; attempt++) {
            session.checkBudget();
            // Refilled on every attempt by `chooseRecipe`, in discovery order, with the recipe
            // count of each item that had more than one valid recipe. `advanceChoices` relies on
            // this order.
            Map<K, Integer> alternatives = new LinkedHashMap<>();
            try {
                WorkbenchBatchPlan<K> plan = planSelected(target, requestedAmount, available, session, choices, alternatives, false);
                if (plan.isComplete()) return plan;
                if (firstGap == null) firstGap = plan;
                if (!alternatives.isEmpty()) {
                    // This second pass of the same combination also lets alternative recipes whose
                    // inputs are already in stock cover part of each demand.
                    WorkbenchBatchPlan<K> patternMixedPlan = planSelected(target, requestedAmount, available, session, choices, alternatives, true);
                    if (patternMixedPlan.isComplete()) return patternMixedPlan;
                    // The allocator gets a filtered copy of the stock, so the caller's map is
                    // never mutated. A null result means it found nothing, and the loop moves on
                    // to the next combination.
                    WorkbenchBatchPlan<K> nested = new WorkbenchMixedAllocator<>(recipeLoader, session, choices, alternatives)
                            .plan(target, requestedAmount, positiveCopy(available));
                    if (nested != null) return nested;
                }
            } catch (RejectedRecipe rejected) {
                // Kept only to report why planning failed if every combination is rejected and no
                // incomplete plan was recorded.
                lastRejection = rejected.getMessage();
            }
            // Once the combinations run out, an earlier incomplete plan is preferred over failing
            // outright.
            if (!advanceChoices(choices, alternatives)) {
                if (firstGap != null) return firstGap;
                throw new PlanningFallback(lastRejection);
            }
        }
        throw new PlanningFallback("recipe choice budget exceeded");
    }

    private WorkbenchBatchPlan<K> planSelected(K target, CraftingQuantity requestedAmount, Map<K, CraftingQuantity> available,
            CraftingPlanSession<K> session, Map<K, Integer> choices, Map<K, Integer> alternatives, boolean mixStockedPatterns) {
        // Each pass works on its own copy, so stock taken by one pass never leaks into the next
        // pass or into the caller's map.
        Map<K, CraftingQuantity> remainingStock = positiveCopy(available);
        CraftingQuantity initiallyAvailable = remainingStock.getOrDefault(target, CraftingQuantity.zero()).min(requestedAmount);
        // When stock alone covers the request, the plan only consumes the target, and no recipe
        // graph is resolved.
        if (initiallyAvailable.compareTo(requestedAmount) == 0) {
            return new WorkbenchBatchPlan<>(target, requestedAmount, CraftingQuantity.zero(), Collections.emptyMap(),
                    Collections.singletonMap(target, initiallyAvailable), Collections.emptyMap(), Collections.emptyMap(), 0);
        }
        // Leaf items appear in this map with null values, so it doubles as the node set for the
        // topological order.
        Map<K, WorkbenchRecipe<K>> recipes = resolveRequiredRecipes(target, requestedAmount, remainingStock, session, choices, alternatives);
        List<K> order = topologicalOrder(recipes);
        Map<K, CraftingQuantity> demands = new LinkedHashMap<>();
        Map<K, CraftingQuantity> missing = new LinkedHashMap<>();
        Map<K, CraftingQuantity> consumed = new LinkedHashMap<>();
        Map<K, CraftingQuantity> surpluses = new LinkedHashMap<>();
        Map<String, CraftingQuantity> batches = new LinkedHashMap<>();
        // Marked before the zero-demand skip, so items that end up with no demand still count as
        // processed for the reservation checks in `consumeStockedPatterns`.
        Set<K> resolved = new HashSet<>();
        demands.put(target, requestedAmount);
        CraftingQuantity directlyCrafted = CraftingQuantity.zero();
        for (K item : order) {
            session.checkBudget();
            resolved.add(item);
            CraftingQuantity demand = demands.getOrDefault(item, CraftingQuantity.zero());
            if (demand.isZero()) continue;
            CraftingQuantity stock = remainingStock.getOrDefault(item, CraftingQuantity.zero());
            // Stock is drawn before crafting: a demand of 10 with 3 in stock uses 3 and leaves 7
            // to craft.
            CraftingQuantity used = stock.min(demand);
            if (!used.isZero()) {
                merge(consumed, item, used);
                remainingStock.put(item, stock.subtract(used));
            }
            demand = demand.subtract(used);
            if (demand.isZero()) continue;
            WorkbenchRecipe<K> recipe = recipes.get(item);
            if (recipe == null) {
                // A missing target means the combination cannot work at all. Any other item
                // without a recipe is simply reported as missing.
                if (item.equals(target)) throw new RejectedRecipe("target has no expandable workbench recipe: " + target);
                merge(missing, item, demand);
                continue;
            }
            CraftingQuantity patternCovered = mixStockedPatterns
                    ? consumeStockedPatterns(item, recipe, demand, remainingStock, demands, resolved, recipes, consumed, batches, session)
                    : CraftingQuantity.zero();
            if (!patternCovered.isZero()) {
                // The target comes first in the order, so nothing has been credited to it before
                // this assignment.
                if (item.equals(target)) directlyCrafted = patternCovered;
                // Pattern batches can overshoot the demand, and the excess is recorded as surplus
                // instead of being crafted again below.
                if (patternCovered.compareTo(demand) >= 0) {
                    CraftingQuantity surplus = patternCovered.subtract(demand);
                    if (!surplus.isZero()) merge(surpluses, item, surplus);
                    continue;
                }
                demand = demand.subtract(patternCovered);
            }
            // For a demand of 10 and a yield of 4, three batches produce 12 and leave a surplus of
            // 2.
            CraftingQuantity recipeBatches = demand.ceilDivideByRecipeYield(recipe.outputAmount());
            merge(batches, recipe.id(), recipeBatches);
            CraftingQuantity produced = recipeBatches.multiply(recipe.outputAmount());
            // Guards against a batch count that, after rounding, cannot cover the demand.
            if (produced.compareTo(demand) < 0)
                throw new PlanningFallback("recipe batch cannot reach requested output at Flux precision");
            if (item.equals(target)) directlyCrafted = directlyCrafted.add(produced);
            CraftingQuantity surplus = produced.subtract(demand);
            if (!surplus.isZero()) merge(surpluses, item, surplus);
            // Consumers precede their inputs in the order, so an input's demand is fully
            // accumulated before that input is reached.
            for (Map.Entry<K, CraftingQuantity> input : recipe.inputs().entrySet())
                merge(demands, input.getKey(), input.getValue().multiply(recipeBatches));
        }
        return new WorkbenchBatchPlan<>(target, requestedAmount, directlyCrafted, missing, consumed,
                surpluses, batches, session.visitedNodes());
    }

    /** Covers part of a demand with alternative recipes whose inputs are already in stock, starting from the preferred recipe. */
    private CraftingQuantity consumeStockedPatterns(K output, WorkbenchRecipe<K> preferred, CraftingQuantity demand,
            Map<K, CraftingQuantity> remainingStock, Map<K, CraftingQuantity> demands, Set<K> resolved,
            Map<K, WorkbenchRecipe<K>> recipes, Map<K, CraftingQuantity> consumed, Map<String, CraftingQuantity> batches,
            CraftingPlanSession<K> session) {
        // Candidates must produce this output, be safe to expand, and have no input that leads
        // back to the output through the chosen recipes.
        List<WorkbenchRecipe<K>> candidates = new ArrayList<>();
        for (WorkbenchRecipe<K> recipe : session.candidates(output, recipeLoader)) {
            session.checkBudget();
            if (!recipe.output().equals(output) || !recipe.safeToExpand()) continue;
            boolean acyclic = recipe.inputs().keySet().stream()
                    .noneMatch(input -> input.equals(output) || dependsOn(recipes, input, output));
            if (acyclic) candidates.add(recipe);
        }
        // With fewer than two usable recipes there is nothing to mix, and the regular batch path
        // handles the whole demand.
        if (candidates.size() < 2) return CraftingQuantity.zero();
        // Sorting uses the same id order as `chooseRecipe`, so the preferred recipe can be located
        // and the rotation is deterministic.
        candidates.sort(Comparator.comparing(WorkbenchRecipe::id));
        int start = candidates.indexOf(preferred);
        if (start < 0) throw new PlanningFallback("recipe graph changed during planning");
        CraftingQuantity produced = CraftingQuantity.zero();
        // Candidates are visited round-robin from the preferred one: with three candidates and a
        // start of 2, the order is 2, 0, 1. The loop stops as soon as output reaches the demand.
        for (int offset = 0; offset < candidates.size() && produced.compareTo(demand) < 0; offset++) {
            session.checkBudget();
            WorkbenchRecipe<K> recipe = candidates.get((start + offset) % candidates.size());
            // Starts from the batches still needed and lowers that count to what each input's free
            // stock allows.
            CraftingQuantity recipeBatches = demand.subtract(produced).ceilDivideByRecipeYield(recipe.outputAmount());
            for (Map.Entry<K, CraftingQuantity> input : recipe.inputs().entrySet()) {
                session.checkBudget();
                CraftingQuantity stock = remainingStock.getOrDefault(input.getKey(), CraftingQuantity.zero());
                // Items not yet resolved will still draw their own demand from stock later in the
                // order, so that demand is held back; while a consumer of the item is still
                // unprocessed, all its stock is held back. Resolved items have settled their
                // demand, so all their remaining stock is free.
                CraftingQuantity reserved = resolved.contains(input.getKey()) ? CraftingQuantity.zero()
                        : consumersResolved(recipes, resolved, input.getKey())
                                ? demands.getOrDefault(input.getKey(), CraftingQuantity.zero()) : stock;
                // Negative results are clamped, so an input whose stock is smaller than its
                // reservation frees nothing.
                CraftingQuantity free = stock.compareTo(reserved) > 0 ? stock.subtract(reserved) : CraftingQuantity.zero();
                // For example, with 7 free and 2 needed per batch, at most 3 batches fit.
                recipeBatches = recipeBatches.min(free.floorDivideByRecipeInput(input.getValue()));
                // A single blocked input makes the recipe unusable, so the remaining inputs are
                // not checked.
                if (recipeBatches.isZero()) break;
            }
            if (recipeBatches.isZero()) continue;
            // Commits the batches only after every input has been checked, so a rejected recipe
            // leaves stock untouched.
            for (Map.Entry<K, CraftingQuantity> input : recipe.inputs().entrySet()) {
                session.visitNode(input.getKey());
                CraftingQuantity used = input.getValue().multiply(recipeBatches);
                remainingStock.put(input.getKey(), remainingStock.get(input.getKey()).subtract(used));
                merge(consumed, input.getKey(), used);
            }
            merge(batches, recipe.id(), recipeBatches);
            // The total may exceed the demand because of whole batches. The caller turns that
            // excess into surplus.
            produced = produced.add(recipe.outputAmount().multiply(recipeBatches));
        }
        return produced;
    }

    /** True when every chosen recipe consuming the item has already been processed. */
    private boolean consumersResolved(Map<K, WorkbenchRecipe<K>> recipes, Set<K> resolved, K item) {
        for (Map.Entry<K, WorkbenchRecipe<K>> entry : recipes.entrySet()) {
            WorkbenchRecipe<K> recipe = entry.getValue();
            if (recipe != null && recipe.inputs().containsKey(item) && !resolved.contains(entry.getKey())) return false;
        }
        return true;
    }

    /**
     * Expands the graph breadth-first and only for demand that stock does not cover, choosing one
     * recipe per item per pass. `understocked` tracks how much output has already been expanded
     * for each item, so when an item's demand grows, only the increase is expanded again.
     */
    private Map<K, WorkbenchRecipe<K>> resolveRequiredRecipes(K target, CraftingQuantity requestedAmount,
            Map<K, CraftingQuantity> remainingStock, CraftingPlanSession<K> session, Map<K, Integer> choices,
            Map<K, Integer> alternatives) {
        Map<K, WorkbenchRecipe<K>> recipes = new LinkedHashMap<>();
        Set<K> rejected = new HashSet<>();
        Map<K, CraftingQuantity> requestedDemands = new LinkedHashMap<>();
        Map<K, CraftingQuantity> understocked = new HashMap<>();
        ArrayDeque<K> queue = new ArrayDeque<>();
        Set<K> queued = new HashSet<>();
        // The target is registered as a node before its recipe is chosen, so cycle checks and the
        // node count include it.
        addUnresolvedNode(recipes, target, session);
        requestedDemands.put(target, requestedAmount);
        queue.add(target);
        queued.add(target);
        while (!queue.isEmpty()) {
            session.checkBudget();
            K item = queue.remove();
            queued.remove(item);
            CraftingQuantity demand = requestedDemands.getOrDefault(item, CraftingQuantity.zero());
            CraftingQuantity stock = remainingStock.getOrDefault(item, CraftingQuantity.zero());
            // Stock is read but never reduced here, so each item's own stock is compared against
            // its total accumulated demand.
            CraftingQuantity missing = demand.compareTo(stock) > 0 ? demand.subtract(stock) : CraftingQuantity.zero();
            WorkbenchRecipe<K> recipe = recipes.get(item);
            if (missing.isZero() || rejected.contains(item)) continue;
            if (recipe == null) {
                // A recipe is chosen only on an item's first expansion. Later visits reuse it.
                recipe = chooseRecipe(item, session.candidates(item, recipeLoader), choices, alternatives);
                if (recipe == null) {
                    // Items with no candidate recipe stay as null nodes and show up as missing in
                    // `planSelected`.
                    rejected.add(item);
                    continue;
                }
                recipes.put(item, recipe);
                for (K input : recipe.inputs().keySet()) {
                    // The cycle check runs before the inputs are registered, so a loop through the
                    // new recipe is caught immediately.
                    if (input.equals(item) || dependsOn(recipes, input, item))
                        throw new RejectedRecipe("cyclic workbench recipe graph");
                    addUnresolvedNode(recipes, input, session);
                }
            }
            CraftingQuantity expanded = understocked.getOrDefault(item, CraftingQuantity.zero());
            // Example: a first visit missing 5 with a yield of 4 expands 2 batches, recording 8.
            // If demand later raises the missing amount to 10, only the shortage of 2 is expanded,
            // giving 1 batch and a total of 12.
            if (missing.compareTo(expanded) <= 0) continue;
            CraftingQuantity shortage = missing.subtract(expanded);
            CraftingQuantity batches = shortage.ceilDivideByRecipeYield(recipe.outputAmount());
            CraftingQuantity produced = batches.multiply(recipe.outputAmount());
            if (produced.compareTo(shortage) < 0)
                throw new PlanningFallback("recipe batch cannot reach requested output at Flux precision");
            understocked.put(item, expanded.add(produced));
            for (Map.Entry<K, CraftingQuantity> input : recipe.inputs().entrySet()) {
                merge(requestedDemands, input.getKey(), input.getValue().multiply(batches));
                // `queued` keeps an item in the queue at most once at a time, but an item can
                // re-enter after removal once its demand grows.
                if (queued.add(input.getKey())) queue.add(input.getKey());
            }
        }
        return recipes;
    }

    /**
     * Breadth-first search over the chosen recipes' inputs. The visited set stops repeated
     * expansion of shared inputs.
     */
    private boolean dependsOn(Map<K, WorkbenchRecipe<K>> recipes, K start, K needle) {
        Set<K> visited = new HashSet<>();
        ArrayDeque<K> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            K item = queue.remove();
            if (!visited.add(item)) continue;
            if (item.equals(needle)) return true;
            WorkbenchRecipe<K> recipe = recipes.get(item);
            if (recipe != null) queue.addAll(recipe.inputs().keySet());
        }
        return false;
    }

    /**
     * Registers a node with a null recipe and counts it as visited in the session only the first
     * time it appears.
     */
    private void addUnresolvedNode(Map<K, WorkbenchRecipe<K>> recipes, K item, CraftingPlanSession<K> session) {
        if (!recipes.containsKey(item)) {
            session.visitNode(item);
            recipes.put(item, null);
        }
    }

    /**
     * Kahn's algorithm, where each item's count is the number of chosen recipes consuming it.
     * Items no recipe consumes, starting with the target, come first, and an input is released
     * only after all its consumers.
     */
    private List<K> topologicalOrder(Map<K, WorkbenchRecipe<K>> recipes) {
        Map<K, Integer> pending = new LinkedHashMap<>();
        recipes.keySet().forEach(item -> pending.put(item, 0));
        for (WorkbenchRecipe<K> recipe : recipes.values()) {
            if (recipe == null) continue;
            recipe.inputs().keySet().forEach(input -> pending.compute(input, (item, count) -> {
                // Every input should already be a registered node. An unknown input means the
                // graph no longer matches the one that was resolved.
                if (count == null) throw new PlanningFallback("recipe graph changed during planning");
                return count + 1;
            }));
        }
        Queue<K> queue = new ArrayDeque<>();
        pending.forEach((item, count) -> {
            if (count == 0) queue.add(item);
        });
        List<K> order = new ArrayList<>(recipes.size());
        while (!queue.isEmpty()) {
            K item = queue.remove();
            order.add(item);
            WorkbenchRecipe<K> recipe = recipes.get(item);
            if (recipe == null) continue;
            for (K input : recipe.inputs().keySet()) {
                int count = pending.compute(input, (ignored, value) -> value - 1);
                if (count == 0) queue.add(input);
            }
        }
        // Nodes left with pending consumers can only belong to a cycle.
        if (order.size() != recipes.size()) throw new RejectedRecipe("cyclic workbench recipe graph");
        return order;
    }

    private WorkbenchRecipe<K> chooseRecipe(K item, List<WorkbenchRecipe<K>> recipes,
            Map<K, Integer> choices, Map<K, Integer> alternatives) {
        if (recipes == null || recipes.isEmpty()) return null;
        List<WorkbenchRecipe<K>> valid = new ArrayList<>();
        for (WorkbenchRecipe<K> recipe : recipes) {
            if (recipe != null && recipe.output().equals(item) && recipe.safeToExpand()) valid.add(recipe);
        }
        if (valid.isEmpty()) {
            // Recipes that produce the item but are all unsafe reject the whole combination. An
            // item with no such recipe at all just becomes a missing leaf.
            if (recipes.stream().anyMatch(recipe -> recipe != null && recipe.output().equals(item)))
                throw new RejectedRecipe("recipe is dynamic or unsafe: " + item);
            return null;
        }
        valid.sort(Comparator.comparing(WorkbenchRecipe::id));
        // Only items with a real choice are recorded, so `advanceChoices` never spends attempts on
        // single-recipe items.
        if (valid.size() > 1) alternatives.put(item, valid.size());
        // `advanceChoices` keeps the stored index below the recorded count.
        return valid.get(choices.getOrDefault(item, 0));
    }

    /**
     * Advances like an odometer, with the most recently discovered item as the fastest digit. For
     * example, with alternatives {A: 2, B: 3} and choices {B: 2}, B wraps and is dropped, and A
     * moves to 1. Returns false once every digit has wrapped.
     */
    private boolean advanceChoices(Map<K, Integer> choices, Map<K, Integer> alternatives) {
        List<K> ordered = new ArrayList<>(alternatives.keySet());
        for (int index = ordered.size() - 1; index >= 0; index--) {
            K item = ordered.get(index);
            int next = choices.getOrDefault(item, 0) + 1;
            if (next < alternatives.get(item)) {
                choices.put(item, next);
                // Drops the choices of later items and of items not discovered in this attempt, so
                // they restart from index 0 under the new prefix.
                choices.keySet().retainAll(ordered.subList(0, index + 1));
                return true;
            }
            // Removing the entry resets the item to index 0 before the next digit is tried.
            choices.remove(item);
        }
        return false;
    }

    /**
     * Caught inside `plan` to move on to the next combination, unlike `PlanningFallback`, which
     * escapes to the caller.
     */
    private static final class RejectedRecipe extends RuntimeException {
        private static final long serialVersionUID = 1L;
        RejectedRecipe(String message) { super(message); }
    }

    private static <K> Map<K, CraftingQuantity> positiveCopy(Map<K, CraftingQuantity> source) {
        Map<K, CraftingQuantity> result = new HashMap<>();
        source.forEach((key, amount) -> {
            // Null keys, null amounts and negative amounts fail the whole call.
            if (key == null || amount == null || amount.signum() < 0)
                throw new IllegalArgumentException("available amounts must be non-negative");
            // Zero amounts are dropped, so lookups treat them the same as absent stock.
            if (amount.signum() > 0) result.put(key, amount);
        });
        return result;
    }

    private static <K> void merge(Map<K, CraftingQuantity> target, K key, CraftingQuantity amount) {
        // Adds to any existing amount under the key, so repeated demands, consumption and batches
        // accumulate.
        target.merge(key, amount, CraftingQuantity::add);
    }
}
