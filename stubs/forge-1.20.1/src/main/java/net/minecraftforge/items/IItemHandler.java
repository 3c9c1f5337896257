// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory seen as numbered slots. Insert returns what did not fit; extract returns what was taken. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
