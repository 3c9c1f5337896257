/*
 * Detects a target reached through a straight chain of nine-to-one compression recipes and plans
 * it as one synthetic recipe from the chain's bottom key. plan walks down the chain from the
 * target and returns null at the first deviation. It then hands the base key and step count to
 * planVerified, which sizes the base demand and builds the material plan.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class WorkbenchCompressionChain {
    /**
     * Input count each compression link must consume to yield one output.
     */
    private static final CraftingQuantity NINE = CraftingQuantity.of(9);
    private static final int MAX_STEPS = 128;

    private WorkbenchCompressionChain() {
    }

    /**
     * Returns null unless every key from target down has exactly one recipe: a safe compression
     * recipe making one output from nine of a single input. The walk stops at the first key with
     * no recipes, which becomes the base. It also returns null for a repeated key, for stock on
     * any intermediate key (planVerified would ignore it), and for chains shorter than two links
     * or longer than MAX_STEPS.
     */
    public static <K> WorkbenchMaterialPlan<K> plan(K target, CraftingQuantity requested,
                                                 Map<K, CraftingQuantity> available,
                                                 Function<K, List<WorkbenchRecipe<K>>> load) {
        K current = target;
        int steps = 0;
        HashSet<K> visited = new HashSet<>();
        while (steps <= MAX_STEPS) {
            if (!visited.add(current)) {
                return null;
            }
            List<WorkbenchRecipe<K>> options = load.apply(current);
            if (options.isEmpty()) {
                break;
            }
            if (steps > 0 && available.getOrDefault(current, CraftingQuantity.zero()).signum() > 0) {
                return null;
            }
            if (options.size() != 1) {
                return null;
            }
            WorkbenchRecipe<K> recipe = options.get(0);
            if (!recipe.compression() || !recipe.safeToExpand() || !recipe.output().equals(current)
                    || !recipe.outputAmount().equals(CraftingQuantity.one())
                    || recipe.inputs().size() != 1) {
                return null;
            }
            Map.Entry<K, CraftingQuantity> input = recipe.inputs().entrySet().iterator().next();
            if (!input.getValue().equals(NINE)) {
                return null;
            }
            current = input.getKey();
            steps++;
        }
        if (steps < 2 || steps > MAX_STEPS) {
            return null;
        }
        return planVerified(target, current, steps, requested, available);
    }

    /**
     * Treats the chain as one operation per requested unit that consumes factor base items, with
     * factor taken from CraftingQuantity.compressionFactor(steps). Only base stock counts, and any
     * shortfall becomes the missing input. It does not re-check the chain, and visited nodes are
     * reported as steps + 1, one per key in the chain.
     */
    public static <K> WorkbenchMaterialPlan<K> planVerified(K target, K base, int steps, CraftingQuantity requested,
                                                            Map<K, CraftingQuantity> available) {
        CraftingQuantity factor = CraftingQuantity.compressionFactor(steps);
        CraftingQuantity baseNeeded = requested.multiply(factor);
        String id = "dyson-compression-chain/" + steps;
        WorkbenchRecipe<K> material = new WorkbenchRecipe<>(id, target, CraftingQuantity.one(), Map.of(base, factor), true);
        CraftingQuantity baseUsed = available.getOrDefault(base, CraftingQuantity.zero()).min(baseNeeded);
        Map<K, CraftingQuantity> missing = baseUsed.compareTo(baseNeeded) < 0
                ? Map.of(base, baseNeeded.subtract(baseUsed))
                : Map.of();
        Map<K, CraftingQuantity> used = baseUsed.isZero() ? Map.of() : Map.of(base, baseUsed);
        WorkbenchBatchPlan<K> plan = new WorkbenchBatchPlan<>(target, requested, requested, missing, used,
                Map.of(), Map.of(id, requested), steps + 1);
        // The synthetic recipe is keyed by the same id as the operation so that
        // WorkbenchMaterialPlan.from can resolve it.
        return WorkbenchMaterialPlan.from(plan, available, Map.of(id, material));
    }

}
