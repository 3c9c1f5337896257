// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.util.inv.filter;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.item.ItemStack;

/** Decides which stacks may enter or leave a slot. */
public interface IAEItemFilter {
    default boolean allowExtract(InternalInventory inv, int slot, int amount) {
        return true;
    }

    default boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
        return true;
    }
}
