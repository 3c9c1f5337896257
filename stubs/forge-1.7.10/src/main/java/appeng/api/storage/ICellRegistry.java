// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.storage.data.IAEStackType;

import net.minecraft.item.ItemStack;

/** The registered cell handlers (AEApi.instance().registries().cell()). */
public interface ICellRegistry {
    void addCellHandler(ICellHandler handler);

    /** The first registered handler whose isCell accepts the stack, or null. */
    ICellHandler getHandler(ItemStack is);

    /** That handler's inventory for the stack, or null. */
    IMEInventoryHandler<?> getCellInventory(ItemStack is, ISaveProvider container, IAEStackType<?> type);
}
