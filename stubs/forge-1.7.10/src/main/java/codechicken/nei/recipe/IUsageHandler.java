// Stand-in for NEI: only the members this mod calls.
package codechicken.nei.recipe;

/** Answers "what is this used in": a handler with the recipes whose inputs match. */
public interface IUsageHandler extends IRecipeHandler {
}
