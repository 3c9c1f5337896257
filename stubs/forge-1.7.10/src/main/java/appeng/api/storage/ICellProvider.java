// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import java.util.List;

import appeng.api.storage.data.IAEStackType;

/** A machine exposing cell inventories (drive, chest) to its grid's storage. */
public interface ICellProvider {
    /** The handlers of that stack type; the same handler objects while the cells stay. */
    @SuppressWarnings("rawtypes")
    List<IMEInventoryHandler> getCellArray(IAEStackType<?> type);
}
