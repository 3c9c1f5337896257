/*
 * Assigns each recipe ingredient to one stock key by maximum bipartite matching. Each key's stock
 * is split into unit slots, capped at the number of ingredients. Ingredients are then matched to
 * slots by augmenting paths, and the chosen keys are tallied into counts. An ingredient that finds
 * no slot is charged to its first choice, so the result always accounts for every ingredient even
 * when stock is short.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Matches alternative ingredients to simulated stock using maximum matching. */
public final class RecipeIngredientAllocator {
    private RecipeIngredientAllocator() {
    }

    /**
     * Each ingredient is represented by a set of acceptable choices. Each unit of stock can fill at most
     * one ingredient, so a single item cannot validate several ingredient slots.
     */
    public static <K> Map<K, CraftingQuantity> allocate(
            List<? extends List<K>> ingredientChoices,
            Map<K, CraftingQuantity> available) {
        Objects.requireNonNull(ingredientChoices, "ingredientChoices");
        Objects.requireNonNull(available, "available");
        // No ingredients means nothing to allocate, so the result is empty.
        if (ingredientChoices.isEmpty()) return Map.of();

        List<List<K>> choices = new ArrayList<>(ingredientChoices.size());
        Set<K> knownKeys = new HashSet<>();
        for (List<K> optionList : ingredientChoices) {
            if (optionList == null || optionList.isEmpty()) {
                throw new IllegalArgumentException("each ingredient needs at least one choice");
            }
            // Null keys are rejected, and repeated choices collapse so one key is listed once per
            // ingredient.
            List<K> unique = optionList.stream()
                    .map(key -> Objects.requireNonNull(key, "ingredient key"))
                    .distinct()
                    .toList();
            choices.add(unique);
            knownKeys.addAll(unique);
        }

        Map<K, Integer> capacities = new HashMap<>();
        for (K key : knownKeys) {
            CraftingQuantity stock = available.getOrDefault(key, CraftingQuantity.zero());
            // Null or non-positive stock gives no slots. Stock at or above the ingredient count is
            // capped at that count, because one key can never fill more ingredients than exist:
            // with 3 ingredients, a stock of 1000 becomes 3 slots. This also keeps the int cast
            // below in range.
            if (stock == null || stock.signum() <= 0) {
                capacities.put(key, 0);
            } else if (stock.compareTo(CraftingQuantity.of(choices.size())) >= 0) {
                capacities.put(key, choices.size());
            } else {
                capacities.put(key, (int) stock.exactPositiveLong("ingredient stock"));
            }
        }

        // Each key gets a run of consecutive slot ids. If A has 2 units and B has 1, one key gets
        // ids 0 and 1 and the other gets 2. Which key comes first follows the HashSet's order.
        Map<K, List<Integer>> slotsByKey = new HashMap<>();
        int totalSlots = 0;
        for (K key : knownKeys) {
            int capacity = capacities.get(key);
            List<Integer> ids = new ArrayList<>(capacity);
            for (int i = 0; i < capacity; i++) ids.add(totalSlots++);
            slotsByKey.put(key, ids);
        }

        int[] ingredientToSlot = new int[choices.size()];
        Arrays.fill(ingredientToSlot, -1);
        int[] slotToIngredient = new int[totalSlots];
        Arrays.fill(slotToIngredient, -1);
        List<Integer> ingredientOrder = new ArrayList<>(choices.size());
        for (int i = 0; i < choices.size(); i++) ingredientOrder.add(i);
        // Ingredients with fewer choices go first, with ties broken by index. This lets the most
        // constrained ingredients claim slots early. Later augmenting paths can still move earlier
        // claims.
        ingredientOrder.sort(Comparator
                .comparingInt((Integer ingredient) -> choices.get(ingredient).size())
                .thenComparingInt(Integer::intValue));

        for (int ingredient : ingredientOrder) {
            // A fresh visited array for each ingredient lets every search try each slot once.
            boolean[] visitedSlots = new boolean[totalSlots];
            augment(ingredient, choices, slotsByKey, ingredientToSlot, slotToIngredient, visitedSlots);
        }

        Map<K, CraftingQuantity> used = new LinkedHashMap<>();
        for (int ingredient = 0; ingredient < choices.size(); ingredient++) {
            int slot = ingredientToSlot[ingredient];
            // An unmatched ingredient is counted against its first choice, so the caller sees a
            // need for that key beyond its stock.
            K selected = slot < 0 ? choices.get(ingredient).get(0) : keyForSlot(slot, slotsByKey);
            used.merge(selected, CraftingQuantity.one(), CraftingQuantity::add);
        }
        return Map.copyOf(used);
    }

    /**
     * Tries each slot of each acceptable key in choice order. A free slot is taken at once. An
     * occupied slot is taken only if its current owner can be moved to another slot by a recursive
     * search over the same visited array. Returns true when the ingredient ends up holding a slot,
     * updating both assignment arrays.
     */
    private static <K> boolean augment(
            int ingredient,
            List<List<K>> choices,
            Map<K, List<Integer>> slotsByKey,
            int[] ingredientToSlot,
            int[] slotToIngredient,
            boolean[] visitedSlots) {
        for (K key : choices.get(ingredient)) {
            for (int slot : slotsByKey.get(key)) {
                if (visitedSlots[slot]) continue;
                visitedSlots[slot] = true;
                int previousOwner = slotToIngredient[slot];
                if (previousOwner < 0 || augment(
                        previousOwner,
                        choices,
                        slotsByKey,
                        ingredientToSlot,
                        slotToIngredient,
                        visitedSlots)) {
                    slotToIngredient[slot] = ingredient;
                    ingredientToSlot[ingredient] = slot;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the owning key by scanning every key's slot list.
     */
    private static <K> K keyForSlot(int slot, Map<K, List<Integer>> slotsByKey) {
        for (Map.Entry<K, List<Integer>> entry : slotsByKey.entrySet()) {
            if (entry.getValue().contains(slot)) return entry.getKey();
        }
        throw new IllegalStateException("ingredient assignment references an unknown stock slot");
    }
}
