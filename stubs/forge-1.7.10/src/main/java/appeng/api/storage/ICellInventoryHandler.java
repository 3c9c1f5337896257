// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;

public interface ICellInventoryHandler<T extends IAEStack<T>> extends IMEInventoryHandler<T> {
    ICellInventory<T> getCellInv();
}
