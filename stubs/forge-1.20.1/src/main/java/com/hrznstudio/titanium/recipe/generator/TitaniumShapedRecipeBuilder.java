// Stand-in for Titanium (Minecraft 1.20.1): only the members this mod calls.
package com.hrznstudio.titanium.recipe.generator;

import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.world.level.ItemLike;

/** A shaped recipe builder whose recipe is named after its result item. */
public class TitaniumShapedRecipeBuilder extends ShapedRecipeBuilder {
    public TitaniumShapedRecipeBuilder(ItemLike result, int count) {
        super(RecipeCategory.MISC, result, count);
    }

    public static TitaniumShapedRecipeBuilder shapedRecipe(ItemLike result) {
        return new TitaniumShapedRecipeBuilder(result, 1);
    }

    public static TitaniumShapedRecipeBuilder shapedRecipe(ItemLike result, int count) {
        return new TitaniumShapedRecipeBuilder(result, count);
    }
}
