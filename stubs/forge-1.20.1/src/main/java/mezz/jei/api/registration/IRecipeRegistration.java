// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

/** Where a plugin adds recipes to its categories. */
public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);
}
