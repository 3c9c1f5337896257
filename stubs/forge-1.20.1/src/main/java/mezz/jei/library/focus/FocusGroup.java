// Stand-in for JEI (Minecraft 1.20.1): the runtime side that loads a plugin and records what it registers.
package mezz.jei.library.focus;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/** The item-stack focuses a recipe is looked up by. */
public class FocusGroup implements IFocusGroup {
    private final List<IFocus<ItemStack>> focuses;

    public FocusGroup(List<IFocus<ItemStack>> focuses) {
        this.focuses = List.copyOf(focuses);
    }

    /** A focus on a stack in a role. */
    public static IFocus<ItemStack> focus(RecipeIngredientRole role, ItemStack stack) {
        ITypedIngredient<ItemStack> typed = () -> stack;
        return new IFocus<>() {
            @Override
            public ITypedIngredient<ItemStack> getTypedValue() {
                return typed;
            }

            @Override
            public RecipeIngredientRole getRole() {
                return role;
            }
        };
    }

    @Override
    public Stream<IFocus<ItemStack>> getItemStackFocuses(RecipeIngredientRole role) {
        return focuses.stream().filter(focus -> focus.getRole() == role);
    }
}
