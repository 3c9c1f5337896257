// Stand-in for NEI (GTNH): only the members this mod calls.
package codechicken.nei.api;

import java.util.List;

import codechicken.nei.recipe.GuiOverlayButton;
import codechicken.nei.recipe.IRecipeHandler;
import net.minecraft.client.gui.inventory.GuiContainer;

/** Moves a shown recipe into a container screen (the "?" / "+" button of the recipe screen). */
public interface IOverlayHandler {
    void overlayRecipe(GuiContainer screen, IRecipeHandler recipe, int index, boolean maxTransfer);

    boolean canFillCraftingGrid(GuiContainer screen, IRecipeHandler recipe, int index);

    List<GuiOverlayButton.ItemOverlayState> presenceOverlay(GuiContainer screen, IRecipeHandler recipe, int index);

    boolean requireShiftForOverlayRecipe();
}
