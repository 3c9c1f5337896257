// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

/** The focuses a recipe is shown for. */
public interface IFocusGroup {
    Stream<IFocus<ItemStack>> getItemStackFocuses(RecipeIngredientRole role);
}
