// Stand-in for NEI: only the members this mod calls.
package codechicken.nei.recipe;

import java.util.List;

import codechicken.nei.PositionedStack;

/** A handler holding the recipes found for one query. */
public interface IRecipeHandler {
    String getRecipeName();

    int numRecipes();

    void drawBackground(int recipe);

    List<PositionedStack> getIngredientStacks(int recipe);

    PositionedStack getResultStack(int recipe);
}
