// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.storage;

import appeng.api.networking.IGridCache;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.IStorageMonitorable;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;

/** The grid's storage: the cells of its ICellProvider machines, seen through one monitor per stack type. */
public interface IStorageGrid extends IGridCache, IStorageMonitorable {
    <T extends IAEStack<T>> IMEMonitor<T> getMEMonitor(IAEStackType<T> type);

    /** Tells the monitor's listeners about changes made behind its back (sizes are signed deltas). */
    <T extends IAEStack<T>> void postAlterationOfStoredItems(IAEStackType<T> type, Iterable<T> input,
            BaseActionSource src);
}
