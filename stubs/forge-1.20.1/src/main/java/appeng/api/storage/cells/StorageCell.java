// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

/** The storage of a cell item held in a drive or chest. */
public interface StorageCell extends MEStorage {
    /** Writes pending changes into the cell item. */
    default void persist() {
    }
}
