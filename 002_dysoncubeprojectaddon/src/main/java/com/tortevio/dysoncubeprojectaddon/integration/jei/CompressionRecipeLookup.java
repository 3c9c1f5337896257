/*
 * Collects the compression recipes JEI can show from a recipe manager. It keeps only recipes whose
 * item is a CompressedItem and, for base-only recipes, whose base item is set. A null manager
 * gives an empty list, and the order follows the manager's m_44051_() iteration.
 */
package com.tortevio.dysoncubeprojectaddon.integration.jei;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

public final class CompressionRecipeLookup {
    private CompressionRecipeLookup() {
    }

    public static List<CompressionRecipe> collect(RecipeManager recipeManager) {
        List<CompressionRecipe> found = new ArrayList<>();
        if (recipeManager == null) {
            return found;
        }
        for (Recipe<?> recipe : recipeManager.m_44051_()) {
            if (recipe instanceof CompressionRecipe compression
                    && compression.item() instanceof CompressedItem
                    && (!compression.baseOnly() || compression.baseItem() != null)) {
                found.add(compression);
            }
        }
        return found;
    }
}
