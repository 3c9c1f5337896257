// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.recipe.transfer;

/** Why a recipe can't be moved into a menu. */
public interface IRecipeTransferError {
    Type getType();

    /** How the error shows: internal ones hide the button, user-facing ones explain in a tooltip. */
    enum Type {
        INTERNAL,
        USER_FACING,
        COSMETIC
    }
}
