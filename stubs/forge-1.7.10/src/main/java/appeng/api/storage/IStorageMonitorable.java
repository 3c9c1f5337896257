// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.storage.data.IAEItemStack;

/** Something whose item and fluid storage can be watched (a terminal, a grid's storage). */
public interface IStorageMonitorable {
    IMEMonitor<IAEItemStack> getItemInventory();
}
