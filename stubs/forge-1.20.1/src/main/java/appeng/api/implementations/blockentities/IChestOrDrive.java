// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.implementations.blockentities;

import appeng.api.storage.MEStorage;

import net.minecraft.world.item.Item;

/** A machine holding cells: a drive or an ME chest. */
public interface IChestOrDrive {
    int getCellCount();

    /** The storage of the cell in the slot as the network sees it, or null. */
    MEStorage getCellInventory(int slot);

    /** The cell item in the slot, or null. */
    Item getCellItem(int slot);

    boolean isPowered();
}
