/*
 * Builds a map from stack key to exact count for Dyson cells and mining-port mounts in an AE2
 * network, to sit beside the network's own long counts. collect takes the handler list from the
 * monitor's NetworkInventoryHandler and merges the result of mounted into the caller's map.
 * mounted makes two passes. The first reads exact amounts from cells and port warehouses and also
 * sums the long sizes each mount reports into projections. The second adds plain counts for the
 * same keys from other readable mounts. When any mount bridges to an external network, keys whose
 * projected sum differs from the native count are dropped.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.AccessRestriction;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;
import appeng.me.cache.NetworkMonitor;
import appeng.me.storage.NetworkInventoryHandler;
import appeng.util.IterationCounter;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.tileentity.TileEntity;

/**
 * Collects exact counts of Dyson cells and mining port storage mounted in a network,
 * counting each cell and each warehouse key only once.
 */
final class DysonTerminalAmounts {

    private DysonTerminalAmounts() {
    }

    /**
     * Does nothing when the handler is not a NetworkInventoryHandler. putAll replaces entries that
     * earlier calls left for the same key.
     */
    static <T extends IAEStack<T>> void collect(NetworkMonitor<T> monitor,
            Map<IAEStack<?>, DysonStorageAmount> result) {
        IMEInventoryHandler<T> handler = monitor.getHandler();
        if (!(handler instanceof NetworkInventoryHandler)) return;

        @SuppressWarnings("unchecked")
        NetworkInventoryHandler<T> network = (NetworkInventoryHandler<T>) handler;
        IAEStackType<T> type = monitor.getStackType();
        result.putAll(mounted(type, network.getHandlers(), monitor.getStorageList()));
    }

    static <T extends IAEStack<T>> Map<T, DysonStorageAmount> mounted(IAEStackType<T> type,
            List<IMEInventoryHandler<T>> handlers, IItemList<T> nativeAmounts) {
        Map<T, DysonStorageAmount> exact = new LinkedHashMap<>();
        // Per-key sum of the long stack sizes that mounts expose, compared against native counts
        // in the bridged case.
        Map<T, BigInteger> projections = new LinkedHashMap<>();
        // Identity sets, so the same handler or cell object listed twice is read once, whatever
        // its equals says.
        Set<IMEInventoryHandler<T>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<DysonCellInventory<?>> seenCells = Collections.newSetFromMap(new IdentityHashMap<>());
        // Keyed by warehouse tile identity, so several ports on one warehouse share one set of
        // already-counted keys.
        Map<Object, Set<T>> warehouseKeys = new IdentityHashMap<>();

        for (IMEInventoryHandler<T> mount : handlers) {
            if (!seen.add(mount) || !mount.getAccess().hasPermission(AccessRestriction.READ)) {
                continue;
            }
            if (mount.getInternal() instanceof DysonCellInventory<?>) {
                @SuppressWarnings("unchecked")
                DysonCellInventory<T> cell = (DysonCellInventory<T>) mount.getInternal();
                if (!seenCells.add(cell)) continue;
                // A key is taken only if this mount exposes it with a positive size, which keeps
                // exact limited to what the network can see.
                IItemList<T> visible = mount.getAvailableItems(
                        type.createPrimitiveList(), IterationCounter.fetchNewId());
                cell.forEachAmount((key, stored) -> {
                    T projection = visible.findPrecise(key);
                    if (projection == null || projection.getStackSize() <= 0L) return;
                    // sumForDisplay keeps the merge of two huge layered amounts from throwing.
                    exact.merge(key, stored, DysonStorageAmount::sumForDisplay);
                    projections.merge(key, BigInteger.valueOf(projection.getStackSize()), BigInteger::add);
                });
            } else if (mount.getInternal() instanceof MiningPortStorage.Monitor<?>) {
                @SuppressWarnings("unchecked")
                MiningPortStorage.Monitor<T> monitor =
                        (MiningPortStorage.Monitor<T>) mount.getInternal();
                TileEntity hub = monitor.backingWarehouse();
                // Ports without a backing warehouse contribute nothing.
                if (hub == null) continue;
                Set<T> counted = warehouseKeys.computeIfAbsent(hub, ignored -> new HashSet<>());
                IItemList<T> visible = mount.getAvailableItems(
                        type.createPrimitiveList(), IterationCounter.fetchNewId());
                monitor.snapshot().forEach((key, stored) -> {
                    T projection = visible.findPrecise(key);
                    if (projection == null || projection.getStackSize() <= 0L) return;
                    // The exact amount is added once per warehouse and key, but the projection is
                    // added for every port. Two ports on one warehouse each showing 64 give one
                    // exact entry and a projection of 128.
                    if (counted.add(key)) {
                        exact.merge(key, DysonStorageAmount.integer(stored), DysonStorageAmount::sumForDisplay);
                    }
                    projections.merge(key, BigInteger.valueOf(projection.getStackSize()), BigInteger::add);
                });
            }
        }
        // With no Dyson keys found, the second pass and bridge check are skipped.
        if (exact.isEmpty()) return exact;

        boolean bridged = false;
        // The identity set is reused so the second pass also visits each handler once.
        seen.clear();
        for (IMEInventoryHandler<T> mount : handlers) {
            if (!seen.add(mount)
                    || !mount.getAccess().hasPermission(AccessRestriction.READ)
                    || mount.getInternal() instanceof DysonCellInventory<?>
                    || mount.getInternal() instanceof MiningPortStorage.Monitor<?>) {
                continue;
            }
            // Bridged mounts are not read; they only mark the result for the consistency check
            // below.
            if (mount.getExternalNetworkInventory() != null) {
                bridged = true;
                continue;
            }
            IItemList<T> items = mount.getAvailableItems(type.createPrimitiveList(),
                    IterationCounter.fetchNewId(), Optional.of((Predicate<T>) exact::containsKey));
            for (T visible : items) {
                // Membership is re-checked so only keys that already have a Dyson source are
                // merged.
                if (visible.getStackSize() <= 0L || !exact.containsKey(visible)) continue;
                BigInteger amount = BigInteger.valueOf(visible.getStackSize());
                exact.merge(visible, DysonStorageAmount.integer(amount), DysonStorageAmount::sumForDisplay);
                projections.merge(visible, amount, BigInteger::add);
            }
        }
        if (bridged) {
            // A key whose projections differ from the native count, for example 128 against 192,
            // or that has no native entry, is removed so its exact count is not reported.
            exact.keySet().removeIf(key -> {
                T nativeAmount = nativeAmounts.findPrecise(key);
                return nativeAmount == null
                        || !projections.get(key).equals(BigInteger.valueOf(nativeAmount.getStackSize()));
            });
        }
        return exact;
    }
}
