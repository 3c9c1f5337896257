// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage.cells;

import net.minecraft.world.item.ItemStack;

/** Recognises cell items and opens their storage. */
public interface ICellHandler {
    boolean isCell(ItemStack stack);

    StorageCell getCellInventory(ItemStack stack, ISaveProvider host);
}
