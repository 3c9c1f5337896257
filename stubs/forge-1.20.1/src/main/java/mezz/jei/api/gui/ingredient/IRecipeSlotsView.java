// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

/** The slots of a shown recipe. */
public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role);
}
