/*
 * Works out how to meet a requested quantity of a target from stock and from recipes, splitting
 * one demand across several recipes when a single recipe cannot cover it. plan works through a
 * stack of Frames, one per demanded item. initialize serves each frame from leftovers and stock
 * and then finds its recipes. Each recipe is tried as a RecipeAttempt whose inputs become child
 * frames, and finishInput reports each child's result back to its parent attempt. Every allocation
 * goes through AllocationState, so a failed or shrunk attempt can give back everything its inputs
 * took. State is never cleared, so a second plan call would start from the first call's leftovers.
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
import java.util.Set;
import java.util.function.Function;

final class WorkbenchMixedAllocator<K> {
    /**
     * Hard cap on loop iterations in plan; going past it throws PlanningFallback instead of
     * returning a partial plan.
     */
    private static final int MAX_STEPS = 8_192;
    /**
     * Cap on how many times finishInput may lower one attempt's batch count.
     */
    private static final int MAX_REFINEMENTS = 64;
    private final Function<? super K, ? extends List<WorkbenchRecipe<K>>> recipeLoader;
    private final CraftingPlanSession<K> session;
    /**
     * Preferred starting recipe index for each output; recipes are tried in rotation from it, and
     * a missing entry means index 0.
     */
    private final Map<K, Integer> choices;
    /**
     * initialize fills this with the number of usable recipes for each output that has more than
     * one.
     */
    private final Map<K, Integer> alternatives;
    /**
     * Filtered and sorted recipe lists for each output, so the loader runs at most once per output
     * per instance.
     */
    private final Map<K, List<WorkbenchRecipe<K>>> candidates = new HashMap<>();
    /**
     * Outputs being expanded by a frame on the stack; recipes that need any of them are skipped so
     * the search cannot loop.
     */
    private final Set<K> active = new HashSet<>();
    private final ArrayDeque<Frame> pending = new ArrayDeque<>();
    private final AllocationState state = new AllocationState();
    WorkbenchMixedAllocator(
            Function<? super K, ? extends List<WorkbenchRecipe<K>>> recipeLoader,
            CraftingPlanSession<K> session,
            Map<K, Integer> choices,
            Map<K, Integer> alternatives) {
        this.recipeLoader = recipeLoader;
        this.session = session;
        this.choices = choices;
        this.alternatives = alternatives;
    }

    WorkbenchBatchPlan<K> plan(
            K target,
            CraftingQuantity requested,
            Map<K, CraftingQuantity> available) {
        state.stock.putAll(available);
        Frame root = new Frame(target, requested);
        pending.push(root);
        // Depth-first allocation over an explicit stack; each frame tries its recipes in turn.
        for (int steps = 0; !pending.isEmpty(); steps++) {
            session.checkBudget();
            if (steps >= MAX_STEPS) {
                throw new PlanningFallback("mixed recipe allocation budget exceeded");
            }
            Frame frame = pending.peek();
            if (!frame.initialized) {
                initialize(frame);
            }
            // A frame ends when it is fully met or every candidate has been tried; its fulfilled
            // amount, which may be partial, goes to the parent attempt.
            if (frame.remaining.isZero() || frame.nextCandidate >= frame.recipes.size()) {
                pending.pop();
                // Only the frame that marked its output active unmarks it, so a nested frame for
                // an already active output cannot clear an ancestor's mark.
                if (frame.expanding) {
                    active.remove(frame.output);
                }
                if (!pending.isEmpty()) {
                    finishInput(pending.peek(), frame.fulfilled);
                }
                continue;
            }
            if (frame.attempt == null) {
                // nextCandidate counts tries, and adding it to the preferred index modulo the list
                // size visits each recipe once; with 3 recipes and choice 2 the order is 2, 0, 1.
                int selected = choices.getOrDefault(frame.output, 0);
                WorkbenchRecipe<K> recipe = frame.recipes.get(
                        (selected + frame.nextCandidate) % frame.recipes.size());
                if (recipe.inputs().keySet().stream().anyMatch(active::contains)) {
                    frame.nextCandidate++;
                    continue;
                }
                // Batches are rounded up so the output covers the remainder: remaining 7 with
                // yield 4 gives 2 batches; the checkpoint is where a rollback returns to.
                frame.attempt = new RecipeAttempt(
                        recipe,
                        frame.remaining.ceilDivideByRecipeYield(recipe.outputAmount()),
                        state.changes.size());
            }
            RecipeAttempt attempt = frame.attempt;
            // Inputs are met one at a time: a child frame is pushed for the next input, and
            // finishInput advances nextInput when that child pops.
            if (attempt.nextInput < attempt.inputs.size()) {
                Map.Entry<K, CraftingQuantity> input = attempt.inputs.get(attempt.nextInput);
                pending.push(new Frame(
                        input.getKey(), input.getValue().multiply(attempt.batches)));
                continue;
            }
            // Surplus beyond remaining (8 made, 7 needed leaves 1) goes to produced for later
            // frames to take; nextCandidate advances even on success, so after a shrunk attempt
            // the following recipes supply the rest.
            CraftingQuantity produced = attempt.recipe.outputAmount().multiply(attempt.batches);
            CraftingQuantity used = produced.min(frame.remaining);
            state.merge(state.operations, attempt.recipe.id(), attempt.batches);
            state.merge(state.produced, frame.output, produced.subtract(used));
            frame.fulfilled = frame.fulfilled.add(used);
            frame.remaining = frame.remaining.subtract(used);
            frame.attempt = null;
            frame.nextCandidate++;
        }
        // Null means even the mix of stock and every recipe could not fully meet the root.
        if (root.fulfilled.compareTo(requested) < 0) {
            return null;
        }
        // crafted is fulfilled minus the target's stock use plus its surplus; requested 10, 3 in
        // stock and 2 batches of 4 gives 10 - 3 + 1 = 8.
        CraftingQuantity stockedTarget = state.stockUsed.getOrDefault(
                target, CraftingQuantity.zero());
        CraftingQuantity crafted = root.fulfilled.subtract(stockedTarget).add(
                state.produced.getOrDefault(target, CraftingQuantity.zero()));
        return new WorkbenchBatchPlan<>(
                target,
                requested,
                crafted,
                Map.of(),
                state.stockUsed,
                state.produced,
                state.operations,
                session.visitedNodes());
    }

    /**
     * Serves the frame first from surplus of earlier crafts, then from stock, and only then looks
     * for recipes; both takes are logged, so rolling back the enclosing attempt returns them.
     */
    private void initialize(Frame frame) {
        frame.initialized = true;
        session.visitNode(frame.output);
        CraftingQuantity virtual = state.take(
                state.produced, frame.output, frame.remaining);
        frame.remaining = frame.remaining.subtract(virtual);
        CraftingQuantity stocked = state.take(
                state.stock, frame.output, frame.remaining);
        state.merge(state.stockUsed, frame.output, stocked);
        frame.fulfilled = virtual.add(stocked);
        frame.remaining = frame.remaining.subtract(stocked);
        // An output already being expanded higher up gets no recipes, so the frame keeps only what
        // leftovers and stock gave it.
        if (frame.remaining.isZero() || active.contains(frame.output)) {
            return;
        }
        frame.recipes = candidates.computeIfAbsent(frame.output, output -> {
            List<WorkbenchRecipe<K>> rows = new ArrayList<>();
            for (WorkbenchRecipe<K> recipe : session.candidates(output, recipeLoader)) {
                session.checkBudget();
                // Keeps recipes that produce this output, are marked safeToExpand and do not
                // consume their own output; sorting by id fixes the rotation order, so the same
                // inputs give the same plan.
                if (recipe.output().equals(output)
                        && recipe.safeToExpand()
                        && !recipe.inputs().containsKey(output)) {
                    rows.add(recipe);
                }
            }
            rows.sort(Comparator.comparing(WorkbenchRecipe::id));
            return rows;
        });
        if (frame.recipes.size() > 1) {
            alternatives.put(frame.output, frame.recipes.size());
        }
        if (!frame.recipes.isEmpty()) {
            active.add(frame.output);
            frame.expanding = true;
        }
    }

    /**
     * Called on the parent when a child pops. A short child means too many batches: the new count
     * is the whole batches the child's amount covers, everything since the checkpoint is rolled
     * back, and all inputs are retried from the first. For example, 3 batches at 2 each need 6; a
     * child with 5 gives 2 batches, which then need 4.
     */
    private void finishInput(Frame frame, CraftingQuantity fulfilled) {
        RecipeAttempt attempt = frame.attempt;
        CraftingQuantity inputAmount = attempt.inputs.get(attempt.nextInput).getValue();
        if (fulfilled.compareTo(inputAmount.multiply(attempt.batches)) >= 0) {
            attempt.nextInput++;
            return;
        }
        CraftingQuantity reduced = fulfilled.floorDivideByRecipeInput(inputAmount);
        state.rollback(attempt.checkpoint);
        // Not even one batch is covered, so this recipe is dropped for the next candidate.
        if (reduced.isZero()) {
            frame.attempt = null;
            frame.nextCandidate++;
            return;
        }
        // If flooring does not lower the count, retrying would repeat the same request, so
        // planning gives up.
        if (reduced.compareTo(attempt.batches) >= 0) {
            throw new PlanningFallback("mixed recipe batch cannot shrink at Flux precision");
        }
        if (++attempt.refinements > MAX_REFINEMENTS) {
            throw new PlanningFallback("mixed recipe refinement budget exceeded");
        }
        attempt.batches = reduced;
        attempt.nextInput = 0;
    }

    /**
     * One demand on the stack: remaining is still owed, fulfilled has been met, and expanding
     * records that this frame added its output to active.
     */
    private final class Frame {
        private final K output;
        private CraftingQuantity remaining;
        private CraftingQuantity fulfilled = CraftingQuantity.zero();
        private boolean initialized;
        private boolean expanding;
        private List<WorkbenchRecipe<K>> recipes = List.of();
        private int nextCandidate;
        private RecipeAttempt attempt;

        private Frame(K output, CraftingQuantity requested) {
            this.output = output;
            remaining = requested;
        }
    }

    /**
     * inputs is held as a list so nextInput indexes them in one fixed order across retries;
     * checkpoint is the undo log size when the attempt began.
     */
    private final class RecipeAttempt {
        private final WorkbenchRecipe<K> recipe;
        private final List<Map.Entry<K, CraftingQuantity>> inputs;
        private final int checkpoint;
        private CraftingQuantity batches;
        private int nextInput;
        private int refinements;

        private RecipeAttempt(
                WorkbenchRecipe<K> recipe, CraftingQuantity batches, int checkpoint) {
            this.recipe = recipe;
            inputs = new ArrayList<>(recipe.inputs().entrySet());
            this.batches = batches;
            this.checkpoint = checkpoint;
        }
    }

    /**
     * stock is what is still on hand, produced is craft surplus open to later demand, stockUsed
     * totals stock draws, and operations totals batches per recipe id.
     */
    private final class AllocationState {
        private final Map<K, CraftingQuantity> stock = new LinkedHashMap<>();
        private final Map<K, CraftingQuantity> produced = new LinkedHashMap<>();
        private final Map<K, CraftingQuantity> stockUsed = new LinkedHashMap<>();
        private final Map<String, CraftingQuantity> operations = new LinkedHashMap<>();
        // Undo log used to roll back to a checkpoint when an attempt is shrunk or abandoned.
        private final List<Runnable> changes = new ArrayList<>();

        /**
         * Removes up to requested and returns the amount removed; with 5 on hand and 7 requested
         * it returns 5 and the key is dropped.
         */
        private CraftingQuantity take(
                Map<K, CraftingQuantity> amounts, K key, CraftingQuantity requested) {
            CraftingQuantity current = amounts.getOrDefault(key, CraftingQuantity.zero());
            CraftingQuantity used = current.min(requested);
            if (!used.isZero()) {
                set(amounts, key, current.subtract(used));
            }
            return used;
        }

        private <KeyType> void merge(
                Map<KeyType, CraftingQuantity> amounts,
                KeyType key,
                CraftingQuantity amount) {
            if (!amount.isZero()) {
                set(amounts, key, amounts.getOrDefault(key, CraftingQuantity.zero()).add(amount));
            }
        }

        /**
         * Each change first logs a closure that restores the old value, or removes the key if it
         * was absent; amounts that reach zero are removed, so no map holds a zero.
         */
        private <KeyType> void set(
                Map<KeyType, CraftingQuantity> amounts,
                KeyType key,
                CraftingQuantity amount) {
            CraftingQuantity previous = amounts.get(key);
            changes.add(() -> {
                if (previous == null) {
                    amounts.remove(key);
                } else {
                    amounts.put(key, previous);
                }
            });
            if (amount.isZero()) {
                amounts.remove(key);
            } else {
                amounts.put(key, amount);
            }
        }

        /**
         * Runs closures newest first until the log is back to checkpoint length, which also
         * discards those entries.
         */
        private void rollback(int checkpoint) {
            while (changes.size() > checkpoint) {
                changes.remove(changes.size() - 1).run();
            }
        }
    }
}
