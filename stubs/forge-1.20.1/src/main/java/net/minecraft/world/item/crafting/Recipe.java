// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe over a container of inputs. */
public interface Recipe<C extends Container> {
    boolean m_5818_(C container, Level level);

    default boolean matches(C container, Level level) {
        return m_5818_(container, level);
    }

    ItemStack m_5874_(C container, RegistryAccess registries);

    default ItemStack assemble(C container, RegistryAccess registries) {
        return m_5874_(container, registries);
    }

    boolean m_8004_(int width, int height);

    default boolean canCraftInDimensions(int width, int height) {
        return m_8004_(width, height);
    }

    ItemStack m_8043_(RegistryAccess registries);

    default ItemStack getResultItem(RegistryAccess registries) {
        return m_8043_(registries);
    }

    ResourceLocation m_6423_();

    default ResourceLocation getId() {
        return m_6423_();
    }

    RecipeSerializer<?> m_7707_();

    RecipeType<?> m_6671_();

    default RecipeType<?> getType() {
        return m_6671_();
    }

    default NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122779_();
    }

    default NonNullList<Ingredient> getIngredients() {
        return m_7527_();
    }

    /** What stays in the grid after crafting: each input's crafting remainder. */
    default NonNullList<ItemStack> m_7457_(C container) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.hasCraftingRemainingItem()) remaining.set(i, stack.getCraftingRemainingItem());
        }
        return remaining;
    }

    default NonNullList<ItemStack> getRemainingItems(C container) {
        return m_7457_(container);
    }

    default boolean m_5598_() {
        return false;
    }

    default boolean isSpecial() {
        return m_5598_();
    }
}
