// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.me.storage.NetworkInventoryHandler;
import appeng.util.item.AEItemStackType;

/** The grid's storage: one NetworkMonitor per stack type over the cells of the grid's active ICellProvider machines. */
public final class GridStorageCache implements IStorageGrid {
    private final IGrid grid;
    private final Map<IAEStackType<?>, NetworkMonitor<?>> monitors = new LinkedHashMap<>();

    public GridStorageCache(IGrid grid) {
        this.grid = grid;
    }

    @SuppressWarnings("unchecked")
    @Override public <T extends IAEStack<T>> NetworkMonitor<T> getMEMonitor(IAEStackType<T> type) {
        return (NetworkMonitor<T>) monitors.computeIfAbsent(type,
                t -> new NetworkMonitor<>(new NetworkInventoryHandler<>(type, grid)));
    }

    @Override public <T extends IAEStack<T>> void postAlterationOfStoredItems(IAEStackType<T> type, Iterable<T> input,
            BaseActionSource src) {
        getMEMonitor(type).postChange(input, src);
    }

    @Override public IMEMonitor<IAEItemStack> getItemInventory() {
        return getMEMonitor(AEItemStackType.ITEM_STACK_TYPE);
    }
}
