// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.recipe.advanced;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

/** Supplies recipes on demand instead of registering them up front. */
public interface IRecipeManagerPlugin {
    <V> List<RecipeType<?>> getRecipeTypes(IFocus<V> focus);

    <T, V> List<T> getRecipes(IRecipeCategory<T> recipeCategory, IFocus<V> focus);

    <T> List<T> getRecipes(IRecipeCategory<T> recipeCategory);
}
