/*
 * Static helpers that read a CraftingContainer slot by slot over indices 0 up to m_6643_, and that
 * build an ItemStack of another item carrying the source's m_41783_ value.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.recipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class RecipeGrid {
    private RecipeGrid() {
    }

    /**
     * Counts only slots whose m_8020_ stack has m_41619_ false.
     */
    static int ingredientCount(CraftingContainer input) {
        int count = 0;
        for (int slot = 0; slot < input.m_6643_(); slot++) {
            if (!input.m_8020_(slot).m_41619_()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps every slot, including those with m_41619_ true, so each list index equals its slot
     * index.
     */
    static List<ItemStack> items(CraftingContainer input) {
        List<ItemStack> stacks = new ArrayList<>(input.m_6643_());
        for (int slot = 0; slot < input.m_6643_(); slot++) {
            stacks.add(input.m_8020_(slot));
        }
        return stacks;
    }

    static ItemStack copyWithItem(ItemStack source, Item output) {
        ItemStack result = new ItemStack(output);
        if (source.m_41783_() != null) {
            result.m_41751_(source.m_41783_().m_6426_());
        }
        return result;
    }
}
