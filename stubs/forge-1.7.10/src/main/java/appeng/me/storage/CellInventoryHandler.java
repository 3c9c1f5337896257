// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.storage;

import appeng.api.storage.ICellInventory;
import appeng.api.storage.ICellInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;

/** The handler AE2's own cells hand out: their cell inventory with full access. */
public class CellInventoryHandler<T extends IAEStack<T>> extends MEInventoryHandler<T> implements ICellInventoryHandler<T> {
    public CellInventoryHandler(ICellInventory<T> cell, IAEStackType<T> type) {
        super(cell, type);
    }

    @SuppressWarnings("unchecked")
    @Override public ICellInventory<T> getCellInv() {
        return (ICellInventory<T>) getInternal();
    }
}
