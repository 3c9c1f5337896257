// Stand-in for NEI: only the members this mod calls.
package codechicken.nei.recipe;

/** Answers "how is this made": a handler with the recipes whose outputs match. */
public interface ICraftingHandler extends IRecipeHandler {
    ICraftingHandler getRecipeHandler(String outputId, Object... results);
}
