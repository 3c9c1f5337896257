// Stand-in for NEI: only the members this mod calls.
package codechicken.nei.recipe;

import java.util.ArrayList;
import java.util.List;

import codechicken.nei.PositionedStack;
import net.minecraft.item.ItemStack;

/**
 * A handler keeping its found recipes in {@link #arecipes}. Asked for recipes (getRecipeHandler), it makes a fresh
 * instance of its class and fills it through loadCraftingRecipes, as NEI does; the "item" id passes the stack to the
 * ItemStack variant.
 */
public abstract class TemplateRecipeHandler implements ICraftingHandler, IUsageHandler {
    /** One recipe in the handler's layout. */
    public abstract class CachedRecipe {
        public abstract PositionedStack getResult();

        /** None unless overridden. */
        public List<PositionedStack> getIngredients() { return new ArrayList<>(); }
    }

    public ArrayList<CachedRecipe> arecipes = new ArrayList<>();

    public abstract String getGuiTexture();

    /** The id of the pattern-fill overlay that suits these recipes; none by default. */
    public String getOverlayIdentifier() { return null; }

    public void loadCraftingRecipes(String outputId, Object... results) {
        if ("item".equals(outputId)) loadCraftingRecipes((ItemStack) results[0]);
    }

    public void loadCraftingRecipes(ItemStack result) {}

    public void loadUsageRecipes(ItemStack ingredient) {}

    /** A new handler of the same class (which needs a no-argument constructor). */
    public TemplateRecipeHandler newInstance() {
        try {
            var constructor = getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make a " + getClass().getName(), e);
        }
    }

    @Override public ICraftingHandler getRecipeHandler(String outputId, Object... results) {
        TemplateRecipeHandler handler = newInstance();
        handler.loadCraftingRecipes(outputId, results);
        return handler;
    }

    @Override public int numRecipes() { return arecipes.size(); }

    @Override public void drawBackground(int recipe) {}

    @Override public List<PositionedStack> getIngredientStacks(int recipe) { return arecipes.get(recipe).getIngredients(); }

    @Override public PositionedStack getResultStack(int recipe) { return arecipes.get(recipe).getResult(); }
}
