// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;
import appeng.tile.inventory.IAEStackInventory;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/** A storage cell's contents, kept in its item stack. */
public interface ICellInventory<T extends IAEStack<T>> extends IMEInventory<T> {
    ItemStack getItemStack();

    long getStoredItemTypes();

    long getStoredItemCount();

    /** The upgrade cards, or null. */
    IInventory getUpgradesInventory();

    /** The partition (filter) slots. */
    IAEStackInventory getConfigAEInventory();
}
