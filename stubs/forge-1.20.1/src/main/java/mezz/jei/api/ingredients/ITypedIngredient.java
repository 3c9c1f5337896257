// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.ingredients;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** An ingredient together with its kind. */
public interface ITypedIngredient<T> {
    T getIngredient();

    /** The ingredient when it is an item stack. */
    default Optional<ItemStack> getItemStack() {
        return getIngredient() instanceof ItemStack stack ? Optional.of(stack) : Optional.empty();
    }
}
