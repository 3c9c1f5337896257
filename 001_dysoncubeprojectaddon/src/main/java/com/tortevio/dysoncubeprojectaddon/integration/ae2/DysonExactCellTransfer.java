/*
 * Moves the whole amount of each key between a Dyson cell sitting in an I/O port and the Dyson
 * cells mounted in drives and ME chests on the same grid. transfer checks the port node, the grid
 * and its storage cache, then gathers mounted handlers whose internal inventory is a
 * DysonCellInventory. It orders them by priority and hands them to transferMounted.
 * transferMounted moves each key for each mount, then posts one batch of size changes, measured
 * through the mount handlers, to the storage grid. With fill set, mounts are drained into the port
 * cell; otherwise the port cell is emptied into the mounts.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.AccessRestriction;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.ICellProvider;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;
import appeng.tile.storage.TileDrive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Moves whole stacks between a Dyson cell in an I/O port and the Dyson cells
// mounted in drives and chests of the same grid.
final class DysonExactCellTransfer {
    private DysonExactCellTransfer() {}

    static <T extends IAEStack<T>> boolean transfer(
            final IGridNode portNode,
            final DysonCellInventory<T> portCell,
            final boolean fill,
            final BaseActionSource actionSource
    ) {
        // If the node is inactive, has no grid, or the grid has no storage cache, nothing is moved
        // and the result is false.
        if (!portNode.isActive()) {
            return false;
        }
        final IGrid grid = portNode.getGrid();
        if (grid == null) {
            return false;
        }
        final IStorageGrid storage = grid.getCache(IStorageGrid.class);
        if (storage == null) {
            return false;
        }

        final List<IMEInventoryHandler<T>> mounts = new ArrayList<>();
        // Drives are collected before chests, which only affects the order among mounts of equal
        // priority.
        collectMounts(grid, TileDrive.class, portCell, mounts);
        // ME chests are matched by class name.
        for (final Class<? extends IGridHost> type : grid.getMachinesClasses()) {
            if ("appeng.tile.storage.TileChest".equals(type.getName())) {
                collectMounts(grid, type, portCell, mounts);
                // Only the first class with that name is used.
                break;
            }
        }

        // Ascending priority, and the sort is stable. With priorities 5, 0 and 10, filling drains
        // the 0, 5 and 10 mounts in that order, and storing uses 10, 5, 0.
        mounts.sort(Comparator.comparingInt(IMEInventoryHandler::getPriority));
        if (!fill) {
            // Store into the highest priority mounts first.
            Collections.reverse(mounts);
        }

        return transferMounted(portCell, mounts, fill, storage, actionSource);
    }

    private static <T extends IAEStack<T>> void collectMounts(
            final IGrid grid,
            final Class<? extends IGridHost> providerType,
            final DysonCellInventory<T> portCell,
            final List<IMEInventoryHandler<T>> mounts
    ) {
        for (final IGridNode node : grid.getMachines(providerType)) {
            // Skips nodes that are inactive, that sit on another grid, or whose machine does not
            // provide cells.
            if (!node.isActive() || node.getGrid() != grid
                    || !(node.getMachine() instanceof ICellProvider provider)) {
                continue;
            }
            for (final IMEInventoryHandler<?> handler : provider.getCellArray(portCell.getStackType())) {
                // Handlers of another stack type are skipped, even though cells were requested for
                // the port cell's type.
                if (handler.getStackType() != portCell.getStackType()) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                final IMEInventoryHandler<T> mount = (IMEInventoryHandler<T>) handler;
                // Only mounts backed by a Dyson cell take part.
                if (mount.getInternal() instanceof DysonCellInventory) {
                    mounts.add(mount);
                }
            }
        }
    }

    static <T extends IAEStack<T>> boolean transferMounted(
            final DysonCellInventory<T> portCell,
            final List<IMEInventoryHandler<T>> mounts,
            final boolean fill,
            final IStorageGrid storage,
            final BaseActionSource actionSource
    ) {
        boolean changed = false;
        final List<T> networkDeltas = new ArrayList<>();
        for (final IMEInventoryHandler<T> mount : mounts) {
            // Filling reads from the mount and needs READ; storing writes into it and needs WRITE.
            if (!mount.getAccess().hasPermission(fill ? AccessRestriction.READ : AccessRestriction.WRITE)) {
                continue;
            }
            final IMEInventory<T> backing = mount.getInternal();
            if (!(backing instanceof DysonCellInventory<?> rawMountedCell)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            final DysonCellInventory<T> mountedCell = (DysonCellInventory<T>) rawMountedCell;

            final DysonCellInventory<T> from = fill ? mountedCell : portCell;
            final DysonCellInventory<T> to = fill ? portCell : mountedCell;
            final IItemList<T> keys = from.getStackType().createPrimitiveList();
            // Keys are taken from the source before anything moves, so the moves do not change
            // what the loop visits.
            from.getAvailableItems(keys, 0);
            for (final T key : keys) {
                // Storing into a mount respects what the mount accepts.
                if (!fill && !mount.canAccept(key)) {
                    continue;
                }

                final T view = mount.getAvailableItem(key, 0);
                final long before = view == null ? 0 : view.getStackSize();
                // When filling, keys that the mount's own view shows as absent are skipped.
                if (fill && before <= 0) {
                    continue;
                }
                // Moves the whole amount of the key; a non-positive amount means nothing moved.
                final DysonStorageAmount amount = from.moveAllTo(to, key);
                if (amount.signum() <= 0) {
                    continue;
                }

                changed = true;
                final T updated = mount.getAvailableItem(key, 0);
                // Measured through the handler, so filling gives a negative delta and storing a
                // positive one: 40 before and 0 after gives -40.
                final long delta = (updated == null ? 0 : updated.getStackSize()) - before;
                if (delta == 0) {
                    continue;
                }
                final T projection = key.copy();
                projection.setStackSize(delta);
                networkDeltas.add(projection);
            }
        }
        if (!networkDeltas.isEmpty()) {
            // Report the changes seen through the mounted handlers to the grid.
            storage.postAlterationOfStoredItems(portCell.getStackType(), networkDeltas, actionSource);
        }
        // True when anything moved, even if no delta was posted to the grid.
        return changed;
    }
}
