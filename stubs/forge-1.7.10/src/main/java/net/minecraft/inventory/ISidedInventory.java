// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public interface ISidedInventory extends IInventory {
    /** getAccessibleSlotsFromSide */
    int[] func_94128_d(int side);
    /** canInsertItem */
    boolean func_102007_a(int slot, ItemStack stack, int side);
    /** canExtractItem */
    boolean func_102008_b(int slot, ItemStack stack, int side);
}
