/*
 * Builds an index from output item to crafting-table recipe definitions, keeping only recipes with
 * a fixed result and plain alternative inputs. The index is cached per RecipeManager instance and
 * reload revision. loader returns a function that takes an output, matches each definition's
 * ingredient choices against a stock snapshot through RecipeIngredientAllocator, and returns
 * WorkbenchRecipe entries. invalidateCache bumps the revision and clears the cache, so the next
 * loader call rebuilds the index.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import appeng.api.stacks.AEItemKey;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonStorageCellRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

/** Adapts Minecraft workbench recipes into pure planning definitions. */
public final class WorkbenchRecipeCatalog {
    /**
     * Any ingredient with more alternatives than this excludes its recipe, which bounds the slots
     * and searches the allocator has to handle.
     */
    private static final int MAX_ALTERNATIVE_INPUTS = 64;
    /**
     * Bumped on each invalidation. It is part of the cache key, so an index built before a reload
     * is not reused.
     */
    private static final AtomicLong RELOAD_REVISION = new AtomicLong();
    private static final RecipeIndexCache<Map<AEItemKey, List<Definition>>> CACHE = new RecipeIndexCache<>();

    private WorkbenchRecipeCatalog() {
    }

    public static Function<AEItemKey, List<WorkbenchRecipe<AEItemKey>>> loader(
            ServerLevel level,
            Map<AEItemKey, CraftingQuantity> availableSnapshot) {
        // Without a level there are no recipes, so every lookup returns an empty list.
        if (level == null) return output -> List.of();
        RecipeManager manager = level.getRecipeManager();
        // Reuses the cached index when the same RecipeManager object and revision are seen;
        // otherwise it builds and stores a new one.
        Map<AEItemKey, List<Definition>> index = CACHE.get(
                manager, RELOAD_REVISION.get(), () -> build(level, manager));
        // Copied once, so every lookup through this function allocates against the same stock.
        Map<AEItemKey, CraftingQuantity> available = Map.copyOf(availableSnapshot);
        return output -> {
            List<Definition> definitions = index.get(output);
            if (definitions == null || definitions.isEmpty()) return List.of();
            List<WorkbenchRecipe<AEItemKey>> recipes = new ArrayList<>(definitions.size());
            for (Definition definition : definitions) {
                // Allocation runs on every lookup rather than being cached, because its result
                // depends on the stock snapshot.
                Map<AEItemKey, CraftingQuantity> ingredients =
                        RecipeIngredientAllocator.allocate(definition.ingredients(), available);
                recipes.add(new WorkbenchRecipe<>(
                        definition.id(), output, definition.outputAmount(), ingredients, true));
            }
            return List.copyOf(recipes);
        };
    }

    private static Map<AEItemKey, List<Definition>> build(ServerLevel level, RecipeManager manager) {
        RegistryAccess registry = level.registryAccess();
        Map<AEItemKey, List<Definition>> result = new LinkedHashMap<>();
        // Recipes that fail isSupportedRecipe are skipped before any keys are built.
        for (CraftingRecipe recipe : manager.getAllRecipesFor(RecipeType.CRAFTING)) {
            if (!isSupportedRecipe(recipe, registry)) continue;
            ItemStack output = recipe.getResultItem(registry);
            AEItemKey outputKey = AEItemKey.of(output);
            List<List<AEItemKey>> ingredients = new ArrayList<>();
            for (Ingredient ingredient : recipe.getIngredients()) {
                // Empty ingredients are blank grid cells and add no requirement.
                if (ingredient.isEmpty()) continue;
                List<AEItemKey> choices = new ArrayList<>();
                for (ItemStack option : ingredient.getItems()) {
                    // Options that leave a remainder, or whose key has custom components, are
                    // dropped. If an ingredient is left with no choices or too many, the whole
                    // recipe is abandoned: clearing the list makes the isEmpty check below skip
                    // it.
                    if (option.isEmpty() || option.hasCraftingRemainingItem()) continue;
                    AEItemKey key = AEItemKey.of(option);
                    if (key != null && !DysonStorageCellRules.hasCustomComponents(key)) choices.add(key);
                }
                if (choices.isEmpty() || choices.size() > MAX_ALTERNATIVE_INPUTS) {
                    ingredients.clear();
                    break;
                }
                ingredients.add(List.copyOf(choices));
            }
            if (ingredients.isEmpty()) continue;
            ResourceLocation id = recipe.getId();
            // Several recipes with the same output share one index entry. The output amount is the
            // result stack's count.
            result.computeIfAbsent(outputKey, ignored -> new ArrayList<>())
                    .add(new Definition(
                            id.toString(),
                            CraftingQuantity.of(output.getCount()),
                            List.copyOf(ingredients)));
        }
        // Inner lists are made immutable before the map itself is copied.
        result.replaceAll((key, definitions) -> List.copyOf(definitions));
        return Map.copyOf(result);
    }

    public static void invalidateCache() {
        RELOAD_REVISION.incrementAndGet();
        CACHE.clear();
    }

    /**
     * Accepts only recipes with a fixed result where every non-empty ingredient has between 1 and
     * 64 options, and no option leaves a remainder or is damageable. A recipe made only of empty
     * ingredients fails through hasInput.
     */
    public static boolean isSupportedRecipe(CraftingRecipe recipe, RegistryAccess registryAccess) {
        if (!hasStaticResult(recipe, registryAccess)) return false;
        boolean hasInput = false;
        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient.isEmpty()) continue;
            hasInput = true;
            int alternatives = ingredient.getItems().length;
            if (alternatives == 0 || alternatives > MAX_ALTERNATIVE_INPUTS) return false;
            for (ItemStack option : ingredient.getItems()) {
                if (!option.isEmpty() && (option.hasCraftingRemainingItem() || option.isDamageableItem())) {
                    return false;
                }
            }
        }
        return hasInput;
    }

    /**
     * Special recipes are excluded. The result must be non-empty with a positive count, not
     * damageable, and its key must have no custom components.
     */
    public static boolean hasStaticResult(CraftingRecipe recipe, RegistryAccess registryAccess) {
        if (recipe == null || recipe.isSpecial()) return false;
        ItemStack output = recipe.getResultItem(registryAccess);
        return !output.isEmpty()
                && output.getCount() > 0
                && !output.isDamageableItem()
                && !DysonStorageCellRules.hasCustomComponents(AEItemKey.of(output));
    }

    private record Definition(
            String id,
            CraftingQuantity outputAmount,
            List<List<AEItemKey>> ingredients) {
    }

    /** Keyed by the identity and reload generation of RecipeManager. */
    static final class RecipeIndexCache<T> {
        private Object source;
        /**
         * Long.MIN_VALUE marks the empty state. A null snapshot also forces a rebuild.
         */
        private long revision = Long.MIN_VALUE;
        private T snapshot;

        /**
         * Synchronized, so concurrent callers do not build at the same time. The source is
         * compared by identity, not equals. A null build result throws and leaves the previous
         * cache state in place.
         */
        synchronized T get(Object recipeSource, long reloadRevision, Supplier<T> builder) {
            if (snapshot != null && source == recipeSource && revision == reloadRevision) return snapshot;
            T rebuilt = Objects.requireNonNull(builder.get(), "snapshot");
            source = recipeSource;
            revision = reloadRevision;
            snapshot = rebuilt;
            return rebuilt;
        }

        synchronized void clear() {
            source = null;
            revision = Long.MIN_VALUE;
            snapshot = null;
        }
    }
}
