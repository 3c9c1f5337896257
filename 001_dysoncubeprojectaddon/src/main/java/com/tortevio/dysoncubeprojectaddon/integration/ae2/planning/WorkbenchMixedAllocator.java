/*
 * Plans how to meet a requested amount of one target by walking recipe trees depth-first on an
 * explicit stack instead of recursion. Each Frame covers one needed output: it first takes surplus
 * left by earlier crafts, then stock, then tries candidate recipes in turn, so several recipes may
 * share one output. A RecipeAttempt pushes a child Frame for each input. When that child pops,
 * finishInput either moves on to the next input or rolls the shared AllocationState back to the
 * attempt's checkpoint and retries with fewer batches. Outputs being expanded are kept in active
 * so that cycles are not followed.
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
import java.util.Set;
import java.util.function.Function;

final class WorkbenchMixedAllocator<K> {
    /**
     * Caps the iterations of plan's loop across all frames; going past it throws PlanningFallback
     * instead of returning a plan.
     */
    private static final int MAX_STEPS = 8_192;
    /**
     * Caps how many times one attempt may shrink its batch count before planning gives up.
     */
    private static final int MAX_REFINEMENTS = 64;

    private final Function<? super K, ? extends List<WorkbenchRecipe<K>>> recipeLoader;
    private final CraftingPlanSession<K> session;
    /**
     * Read-only offsets, one per output, that rotate which candidate recipe is tried first.
     */
    private final Map<K, Integer> choices;
    /**
     * A caller-supplied map that this class writes: each output with more than one candidate gets
     * its candidate count.
     */
    private final Map<K, Integer> alternatives;
    /**
     * Filtered, id-sorted recipes per output, loaded once and reused by every later frame for that
     * output, rollbacks included.
     */
    private final Map<K, List<WorkbenchRecipe<K>>> candidates = new HashMap<>();
    /**
     * Outputs whose frame is on the stack expanding recipes; a recipe needing any of them is
     * skipped, and a new frame for one of them gets no recipes.
     */
    private final Set<K> active = new HashSet<>();
    private final ArrayDeque<Frame> pending = new ArrayDeque<>();
    private final AllocationState state = new AllocationState();

    WorkbenchMixedAllocator(Function<? super K, ? extends List<WorkbenchRecipe<K>>> recipeLoader,
                            CraftingPlanSession<K> session, Map<K, Integer> choices, Map<K, Integer> alternatives) {
        this.recipeLoader = recipeLoader;
        this.session = session;
        this.choices = choices;
        this.alternatives = alternatives;
    }

    /**
     * Returns null when the root cannot be fully covered. crafted counts what recipes made for the
     * target, leftover included: with 3 in stock, 10 requested and a yield of 4, two batches make
     * 8, 7 are used and 1 is left, so crafted is 10 - 3 + 1 = 8.
     */
    WorkbenchBatchPlan<K> plan(K target, CraftingQuantity requested, Map<K, CraftingQuantity> available) {
        state.stock.putAll(available);
        Frame root = new Frame(target, requested);
        pending.push(root);
        int steps = 0;
        while (!pending.isEmpty()) {
            session.checkBudget();
            if (++steps > MAX_STEPS) {
                throw new PlanningFallback("mixed recipe allocation budget exceeded");
            }
            Frame frame = pending.peek();
            if (!frame.initialized) {
                initialize(frame);
            }
            // A frame ends when it is covered or out of candidates; an uncovered frame still
            // reports its partial fulfilled amount so that the parent can shrink its batches.
            if (frame.remaining.isZero() || frame.nextCandidate >= frame.recipes.size()) {
                pending.pop();
                // Only frames that added their output to active remove it, so a frame blocked by a
                // cycle never clears the entry that belongs to the outer frame.
                if (frame.expanding) {
                    active.remove(frame.output);
                }
                if (!pending.isEmpty()) {
                    finishInput(pending.peek(), frame.fulfilled);
                }
                continue;
            }
            if (frame.attempt == null) {
                // The choice offset rotates the start: with three recipes and choice 2, tries go
                // to indexes 2, 0, 1.
                WorkbenchRecipe<K> recipe = frame.recipes.get(
                        (choices.getOrDefault(frame.output, 0) + frame.nextCandidate) % frame.recipes.size());
                if (recipe.inputs().keySet().stream().anyMatch(active::contains)) {
                    frame.nextCandidate++;
                    continue;
                }
                // Batches round up so the output covers remaining: 10 remaining at a yield of 4
                // gives 3 batches. The checkpoint marks the undo log, so a failed input can undo
                // everything this attempt consumed.
                frame.attempt = new RecipeAttempt(recipe,
                        frame.remaining.ceilDivideByRecipeYield(recipe.outputAmount()),
                        state.changes.size());
            }
            RecipeAttempt attempt = frame.attempt;
            // nextInput advances only in finishInput, so each input's child frame is pushed once
            // and the attempt waits until that child reports back.
            if (attempt.nextInput < attempt.inputs.size()) {
                Map.Entry<K, CraftingQuantity> input = attempt.inputs.get(attempt.nextInput);
                pending.push(new Frame(input.getKey(), input.getValue().multiply(attempt.batches)));
                continue;
            }
            CraftingQuantity produced = attempt.recipe.outputAmount().multiply(attempt.batches);
            // Only what the frame still needs counts as fulfilled; the rest goes to produced (12
            // made for 10 needed leaves 2), where later frames for the same output take it first.
            CraftingQuantity used = produced.min(frame.remaining);
            state.merge(state.operations, attempt.recipe.id(), attempt.batches);
            state.merge(state.produced, frame.output, produced.subtract(used));
            frame.fulfilled = frame.fulfilled.add(used);
            frame.remaining = frame.remaining.subtract(used);
            frame.attempt = null;
            // Moving on even after a success lets a partly covered frame try further recipes for
            // what is left.
            frame.nextCandidate++;
        }
        if (root.fulfilled.compareTo(requested) < 0) {
            return null;
        }
        CraftingQuantity stockedTarget = state.stockUsed.getOrDefault(target, CraftingQuantity.zero());
        CraftingQuantity crafted = root.fulfilled.subtract(stockedTarget)
                .add(state.produced.getOrDefault(target, CraftingQuantity.zero()));
        return new WorkbenchBatchPlan<>(target, requested, crafted, Collections.<K, CraftingQuantity>emptyMap(),
                state.stockUsed, state.produced, state.operations, session.visitedNodes());
    }

    /**
     * Covers a new frame from surplus before stock and then loads its recipes; the stock changes
     * go through state, so a rollback of the parent attempt returns them.
     */
    private void initialize(Frame frame) {
        frame.initialized = true;
        session.visitNode(frame.output);
        CraftingQuantity virtual = state.take(state.produced, frame.output, frame.remaining);
        frame.remaining = frame.remaining.subtract(virtual);
        CraftingQuantity stocked = state.take(state.stock, frame.output, frame.remaining);
        state.merge(state.stockUsed, frame.output, stocked);
        frame.fulfilled = virtual.add(stocked);
        frame.remaining = frame.remaining.subtract(stocked);
        // A covered frame, or one whose output is already being expanded, keeps its empty recipe
        // list and pops on the next iteration.
        if (frame.remaining.isZero() || active.contains(frame.output)) {
            return;
        }
        // Keeps only recipes that make this output, have safeToExpand set and do not consume their
        // own output; sorting by id keeps the order, and so the meaning of choices, stable.
        frame.recipes = candidates.computeIfAbsent(frame.output, output -> {
            List<WorkbenchRecipe<K>> matching = new java.util.ArrayList<>();
            for (WorkbenchRecipe<K> recipe : session.candidates(output, recipeLoader)) {
                session.checkBudget();
                if (recipe.output().equals(output) && recipe.safeToExpand()
                        && !recipe.inputs().containsKey(output)) {
                    matching.add(recipe);
                }
            }
            matching.sort(Comparator.comparing(WorkbenchRecipe::id));
            return matching;
        });
        if (frame.recipes.size() > 1) {
            alternatives.put(frame.output, frame.recipes.size());
        }
        // Only a frame with recipes marks its output active, and that frame alone clears the mark
        // when it pops.
        if (!frame.recipes.isEmpty()) {
            active.add(frame.output);
            frame.expanding = true;
        }
    }

    /**
     * Runs when a child input frame pops. A short delivery rolls back every state change since the
     * attempt's checkpoint. It then drops the recipe when floorDivideByRecipeInput gives zero
     * batches, or restarts all inputs with the smaller count. A count that does not shrink would
     * repeat the same attempt, so that case throws.
     */
    private void finishInput(Frame frame, CraftingQuantity fulfilled) {
        RecipeAttempt attempt = frame.attempt;
        CraftingQuantity inputAmount = attempt.inputs.get(attempt.nextInput).getValue();
        if (fulfilled.compareTo(inputAmount.multiply(attempt.batches)) >= 0) {
            attempt.nextInput++;
            return;
        }
        CraftingQuantity reduced = fulfilled.floorDivideByRecipeInput(inputAmount);
        // Rollback comes before any retry so that the re-run inputs start from the stock and
        // surplus that existed when the attempt began.
        state.rollback(attempt.checkpoint);
        if (reduced.isZero()) {
            frame.attempt = null;
            frame.nextCandidate++;
            return;
        }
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
     * Work item for one output on the pending stack; remaining plus fulfilled always equals the
     * amount first requested for it.
     */
    private final class Frame {
        private final K output;
        private CraftingQuantity remaining;
        private CraftingQuantity fulfilled = CraftingQuantity.zero();
        private boolean initialized;
        private boolean expanding;
        private List<WorkbenchRecipe<K>> recipes = Collections.emptyList();
        private int nextCandidate;
        private RecipeAttempt attempt;

        private Frame(K output, CraftingQuantity requested) {
            this.output = output;
            this.remaining = requested;
        }
    }

    /**
     * One recipe tried at a given batch count; inputs copies the entry list so inputs can be
     * visited by index in the recipe's map order.
     */
    private final class RecipeAttempt {
        private final WorkbenchRecipe<K> recipe;
        private final List<Map.Entry<K, CraftingQuantity>> inputs;
        private final int checkpoint;
        private CraftingQuantity batches;
        private int nextInput;
        private int refinements;

        private RecipeAttempt(WorkbenchRecipe<K> recipe, CraftingQuantity batches, int checkpoint) {
            this.recipe = recipe;
            this.inputs = new java.util.ArrayList<>(recipe.inputs().entrySet());
            this.batches = batches;
            this.checkpoint = checkpoint;
        }
    }

    /**
     * Mutable planning maps plus an undo log: every write goes through set, which records how to
     * restore the key.
     */
    private final class AllocationState {
        private final Map<K, CraftingQuantity> stock = new LinkedHashMap<>();
        private final Map<K, CraftingQuantity> produced = new LinkedHashMap<>();
        private final Map<K, CraftingQuantity> stockUsed = new LinkedHashMap<>();
        /**
         * Batches run, keyed by recipe id.
         */
        private final Map<String, CraftingQuantity> operations = new LinkedHashMap<>();
        private final List<Runnable> changes = new java.util.ArrayList<>();

        /**
         * Removes and returns up to requested from the key's amount: with 5 held and 8 requested
         * it returns 5 and leaves the key absent.
         */
        private CraftingQuantity take(Map<K, CraftingQuantity> amounts, K key, CraftingQuantity requested) {
            CraftingQuantity current = amounts.getOrDefault(key, CraftingQuantity.zero());
            CraftingQuantity used = current.min(requested);
            if (!used.isZero()) {
                set(amounts, key, current.subtract(used));
            }
            return used;
        }

        private <KeyType> void merge(Map<KeyType, CraftingQuantity> amounts, KeyType key, CraftingQuantity amount) {
            if (!amount.isZero()) {
                set(amounts, key, amounts.getOrDefault(key, CraftingQuantity.zero()).add(amount));
            }
        }

        /**
         * Logs a closure that restores the previous value, or removes the key if there was none,
         * before writing; zero is stored as absence, so no map holds zero entries.
         */
        private <KeyType> void set(Map<KeyType, CraftingQuantity> amounts, KeyType key, CraftingQuantity amount) {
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
         * Runs undo closures newest first, so a key written twice returns to its value from before
         * the first write.
         */
        private void rollback(int checkpoint) {
            while (changes.size() > checkpoint) {
                changes.remove(changes.size() - 1).run();
            }
        }
    }
}
