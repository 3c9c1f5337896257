/*
 * Maps a focused stack to a recipe's input and output, including compression levels. matches
 * decides whether the stack belongs to the recipe in the given role, input builds the stack shown
 * in the grid, and output derives the result from that input. The category and the recipe manager
 * plugin both call matches, so they pick the same recipes for a focus.
 */
package com.tortevio.dysoncubeprojectaddon.integration.jei;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.math.BigInteger;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/** Resolves the input and output that a focused compression ingredient represents. */
final class CompressionRecipeFocus {
    private CompressionRecipeFocus() {
    }

    static boolean matches(CompressionRecipe recipe, ItemStack stack, RecipeIngredientRole role) {
        if (stack.m_41619_()) {
            return false;
        }
        if (role == RecipeIngredientRole.INPUT) {
            return stack.m_150930_(recipe.baseOnly() ? recipe.baseItem() : recipe.item());
        }
        if (role == RecipeIngredientRole.OUTPUT && stack.m_150930_(recipe.item())) {
            // Base-only recipes match only level-one outputs, and the other recipes match only
            // higher levels, so a level-one output focus selects base-only recipes alone.
            boolean firstLevel = CompressedItem.getLevel(stack).equals(BigInteger.ONE);
            return recipe.baseOnly()
                    ? firstLevel && !stack.m_41768_() && ItemStack.m_150942_(stack, recipe.m_8043_(null))
                    : !firstLevel;
        }
        return false;
    }

    static ItemStack input(CompressionRecipe recipe, ItemStack stack, RecipeIngredientRole role) {
        if (recipe.baseOnly()) {
            return new ItemStack(recipe.baseItem());
        }
        if (!matches(recipe, stack, role)) {
            return CompressedItem.withLevel(recipe.item(), BigInteger.ONE);
        }
        // Example: a level 3 output focus gives a level 2 input here, and output adds one back to
        // show level 3; an input focus keeps its own level, so a level 2 input shows a level 3
        // output.
        ItemStack input = stack.m_255036_(1);
        if (role == RecipeIngredientRole.OUTPUT) {
            DCPAttachments.COMPRESSION_LEVEL.set(input, CompressedItem.getLevel(stack).subtract(BigInteger.ONE));
        }
        return input;
    }

    static ItemStack output(CompressionRecipe recipe, ItemStack input) {
        if (recipe.baseOnly()) {
            return recipe.m_8043_(null);
        }
        ItemStack output = input.m_255036_(1);
        DCPAttachments.COMPRESSION_LEVEL.set(output, CompressedItem.getLevel(input).add(BigInteger.ONE));
        return output;
    }
}
