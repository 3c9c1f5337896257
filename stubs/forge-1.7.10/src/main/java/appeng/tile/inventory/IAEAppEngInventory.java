// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.inventory;

import net.minecraft.inventory.IInventory;

/** Owner of an AppEngInternalInventory or IAEStackInventory: told of each change. */
public interface IAEAppEngInventory {
    void saveChanges();

    void onChangeInventory(IInventory inventory, int slot);
}
