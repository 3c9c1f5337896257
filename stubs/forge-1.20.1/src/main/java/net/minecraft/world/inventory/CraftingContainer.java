// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/** A crafting grid: a container with a width and a height, slots row by row. */
public interface CraftingContainer extends Container {
    int m_39347_();

    default int getWidth() {
        return m_39347_();
    }

    int m_39346_();

    default int getHeight() {
        return m_39346_();
    }

    List<ItemStack> m_280657_();

    default List<ItemStack> getItems() {
        return m_280657_();
    }
}
