/*
 * Turns a batch plan into a per-key material list. Needed amounts come from the requested target
 * plus each recipe's inputs times its operation count, and craftable amounts from outputs times
 * operation counts. Available and missing figures are read from the given stock and from the
 * plan's missing inputs.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-material breakdown (needed, available, missing, craftable) of a workbench batch plan. */
public record WorkbenchMaterialPlan<K>(WorkbenchBatchPlan<K> plan, List<Material<K>> materials) {
    public record Material<K>(K key, CraftingQuantity needed, CraftingQuantity available, CraftingQuantity missing,
                              CraftingQuantity craftable) {
    }

    public WorkbenchMaterialPlan {
        // List.copyOf makes an unmodifiable copy that rejects null elements, so later changes to
        // the caller's list do not reach the record.
        materials = List.copyOf(materials);
    }

    /**
     * Every operation id in the plan must appear in recipesByOperationId, or PlanningFallback is
     * thrown. Materials follow first-seen order, target first. Example: 5 operations of a recipe
     * taking 2 of A and making 4 of T add 10 to A's needed amount and 20 to T's craftable amount.
     */
    public static <K> WorkbenchMaterialPlan<K> from(WorkbenchBatchPlan<K> plan, Map<K, CraftingQuantity> available,
                                                    Map<String, WorkbenchRecipe<K>> recipesByOperationId) {
        Map<K, CraftingQuantity> needed = new LinkedHashMap<>();
        needed.put(plan.target(), plan.requestedAmount());
        Map<K, CraftingQuantity> craftable = new LinkedHashMap<>();
        plan.recipeOperations().forEach((operationId, operations) -> {
            WorkbenchRecipe<K> recipe = recipesByOperationId.get(operationId);
            if (recipe == null) {
                throw new PlanningFallback("preview recipe identity changed");
            }
            craftable.merge(recipe.output(), recipe.outputAmount().multiply(operations), CraftingQuantity::add);
            recipe.inputs().forEach((key, amount) ->
                    needed.merge(key, amount.multiply(operations), CraftingQuantity::add));
        });
        List<Material<K>> result = new ArrayList<>();
        needed.forEach((key, amount) -> {
            CraftingQuantity have = available.getOrDefault(key, CraftingQuantity.zero());
            CraftingQuantity produced = craftable.getOrDefault(key, CraftingQuantity.zero());
            CraftingQuantity missing = plan.missingInputs().getOrDefault(key, CraftingQuantity.zero());
            result.add(new Material<>(key, amount, have, missing, produced));
        });
        return new WorkbenchMaterialPlan<>(plan, result);
    }
}
