// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/** One slot of a shown recipe. */
public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    /** The item stack the slot shows now, if it shows one. */
    Optional<ItemStack> getDisplayedItemStack();
}
