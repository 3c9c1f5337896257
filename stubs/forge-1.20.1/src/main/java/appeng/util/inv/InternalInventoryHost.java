// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;

/** Owns an AppEngInternalInventory and hears about its changes. */
public interface InternalInventoryHost {
    void onChangeInventory(InternalInventory inv, int slot);

    default void saveChanges() {
    }

    default boolean isClientSide() {
        return false;
    }
}
