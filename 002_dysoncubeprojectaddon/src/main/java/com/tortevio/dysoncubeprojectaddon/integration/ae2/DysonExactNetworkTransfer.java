package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.config.OperationMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.StorageHelper;
import appeng.api.storage.cells.StorageCell;
import appeng.me.storage.DriveWatcher;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Moves exact amounts between Dyson cells and a grid: whole balances from cell to cell, a hub
 * ledger entry into a cell, and the work of an IO port on a Dyson cell in its bays.
 */
public final class DysonExactNetworkTransfer {
    private DysonExactNetworkTransfer() {
    }

    /**
     * The storages the grid's active storage providers mount, each cell once, highest priority
     * first as in the network inventory. They are read through AE2's provider API, so they are the
     * very objects the network mounted (a drive's watchers) and no accessor is needed.
     */
    static List<MountedStorage> batchStorages(IGrid grid) {
        List<MountedStorage> mounts = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (IGridNode node : grid.getNodes()) {
            IStorageProvider provider = node.isActive() ? node.getService(IStorageProvider.class) : null;
            if (provider == null) continue;
            provider.mountInventories((storage, priority) -> {
                // A cell reached through several mounted views is listed once, like the batch sources.
                Object identity = storage instanceof DriveWatcher watcher ? watcher.getCell() : storage;
                if (storage != null && seen.add(identity)) mounts.add(new MountedStorage(storage, priority));
            });
        }
        mounts.sort(Comparator.comparingInt(MountedStorage::priority).reversed());
        return List.copyOf(mounts);
    }

    /**
     * Moves the requested ledger amount into the cell exactly: the cell must take all of it, the
     * ledger is debited first, and the amount goes back to the ledger if the cell then refuses.
     * Returns what was moved, ZERO when nothing was.
     */
    static DysonStorageAmount transferLedgerEntry(AbsoluteMiningInventory ledger, boolean item,
            DysonStorageCellInventory destination, ResourceLocation id, BigNumber request) {
        if (ledger == null || destination == null || id == null || request == null || request.signum() <= 0
                || (destination.kind() == DysonStorageCellInventory.Kind.ITEM) != item) {
            return DysonStorageAmount.ZERO;
        }
        DysonStorageAmount offered = DysonStorageAmount.fromLedger(request);
        if (offered.isZero() || accepts(destination, id, offered) == null) return DysonStorageAmount.ZERO;
        BigNumber taken = item ? ledger.extractItemExact(id, request, false) : ledger.extractFluidExact(id, request, false);
        if (taken == null || taken.signum() <= 0) return DysonStorageAmount.ZERO;
        DysonStorageAmount reserved = DysonStorageAmount.fromLedger(taken);
        if (put(destination, id, reserved)) return reserved;
        if (!ledger.restoreMeasured(id, item, taken)) {
            throw new IllegalStateException("Cannot restore Dyson cell export for " + id);
        }
        return DysonStorageAmount.ZERO;
    }

    /**
     * One IO port pass on a Dyson cell. FILL first pulls whole balances from the grid's Dyson
     * cells (lowest priority first), then whole units from the rest of the network; EMPTY first
     * pushes whole balances into the grid's Dyson cells (highest priority first), then whole units
     * into the network. The network part pays AE power like AE2's own port.
     */
    public static PortTransfer transferNativePortCell(TickContext context, StorageCell cell, OperationMode mode,
            IEnergyService energy, IActionSource source) {
        if (!(cell instanceof DysonStorageCellInventory port)) return new PortTransfer(false);
        boolean fill = mode == OperationMode.FILL;
        boolean exactMoved = false;
        boolean changed;
        port.beginBatch();
        try {
            List<MountedStorage> mounts = new ArrayList<>(context.mounts());
            mounts.sort(Comparator.comparingInt(MountedStorage::priority));
            if (!fill) Collections.reverse(mounts);
            for (MountedStorage mount : mounts) {
                DysonStorageCellInventory other = DysonBatchStorageAccess.exactInventory(mount.storage());
                if (other == null || other == port || other.kind() != port.kind()) continue;
                exactMoved |= moveAll(fill ? other : port, fill ? port : other);
            }
            MEStorage network = context.grid.getStorageService().getInventory();
            boolean finiteMoved = fill ? fillFromNetwork(port, network, energy, source)
                    : emptyIntoNetwork(port, network, energy, source);
            changed = exactMoved || finiteMoved;
        } finally {
            port.endBatch();
        }
        // Cell to cell moves bypass the network inventory, so its cached view is rebuilt.
        if (exactMoved) context.grid.getStorageService().invalidateCache();
        return new PortTransfer(changed);
    }

    /** Moves every balance the target takes whole; the rest stays in the source. */
    private static boolean moveAll(DysonStorageCellInventory from, DysonStorageCellInventory to) {
        boolean moved = false;
        for (DysonStorageCellInventory.ExactEntry entry : from.exactEntries()) {
            if (accepts(to, entry.id(), entry.amount()) == null) continue;
            DysonStorageAmount taken = from.extractExact(entry.id(), entry.amount(), false);
            if (taken.isZero()) continue;
            if (put(to, entry.id(), taken)) {
                moved = true;
            } else if (!put(from, entry.id(), taken)) {
                throw new IllegalStateException("Cannot restore Dyson cell balance of " + entry.id());
            }
        }
        return moved;
    }

    private static boolean put(DysonStorageCellInventory cell, ResourceLocation id, DysonStorageAmount amount) {
        try {
            return !cell.insertExact(id, amount, false).isZero();
        } catch (DysonCellStorage.InsertBeforeWriteException refused) {
            return false;
        }
    }

    /** The amount when the cell would take all of it, null otherwise. */
    private static DysonStorageAmount accepts(DysonStorageCellInventory cell, ResourceLocation id, DysonStorageAmount amount) {
        try {
            DysonStorageAmount taken = cell.insertExact(id, amount, true);
            return taken.isZero() ? null : taken;
        } catch (DysonCellStorage.InsertBeforeWriteException refused) {
            return null;
        }
    }

    /** Whole units of each balance go into the network; what the network refuses goes back to the cell. */
    private static boolean emptyIntoNetwork(DysonStorageCellInventory port, MEStorage network,
            IEnergyService energy, IActionSource source) {
        boolean moved = false;
        for (DysonStorageCellInventory.ExactEntry entry : port.exactEntries()) {
            AEKey key = DysonStorageKeyResolver.key(entry.id(), port.kind());
            long offered = key == null ? 0L : entry.amount().quote(Long.MAX_VALUE);
            if (offered > 0L) {
                offered = Math.min(offered, StorageHelper.poweredInsert(energy, network, key, offered, source, Actionable.SIMULATE));
            }
            if (offered <= 0L) continue;
            DysonStorageAmount reserved = DysonStorageAmount.finite(offered);
            if (port.extractExact(entry.id(), reserved, true).compareTo(reserved) != 0) continue;
            port.extractExact(entry.id(), reserved, false);
            long inserted = Math.max(0L, Math.min(offered, StorageHelper.poweredInsert(energy, network, key, offered, source)));
            if (inserted < offered && !put(port, entry.id(), DysonStorageAmount.finite(offered - inserted))) {
                throw new IllegalStateException("Cannot restore IO port remainder of " + entry.id());
            }
            moved |= inserted > 0L;
        }
        return moved;
    }

    /** Whole units of every key the cell can hold come out of the network and into the cell. */
    private static boolean fillFromNetwork(DysonStorageCellInventory port, MEStorage network,
            IEnergyService energy, IActionSource source) {
        boolean moved = false;
        for (Object2LongMap.Entry<AEKey> entry : network.getAvailableStacks()) {
            AEKey key = entry.getKey();
            ResourceLocation id = DysonStorageKeyResolver.id(key, port.kind());
            long wanted = entry.getLongValue();
            if (id == null || wanted <= 0L || accepts(port, id, DysonStorageAmount.finite(wanted)) == null) continue;
            long taken = StorageHelper.poweredExtraction(energy, network, key, wanted, source);
            if (taken <= 0L) continue;
            if (!put(port, id, DysonStorageAmount.finite(taken))
                    && network.insert(key, taken, Actionable.MODULATE, source) != taken) {
                throw new IllegalStateException("Cannot return IO port intake of " + id);
            }
            moved = true;
        }
        return moved;
    }

    /** A storage mounted on the grid and the priority it was mounted with. */
    record MountedStorage(MEStorage storage, int priority) {
    }

    /** State shared by the Dyson cells one IO port handles in one tick: the grid and its mounts. */
    public static final class TickContext {
        private final IGrid grid;
        private List<MountedStorage> mounts;

        public TickContext(IGrid grid) {
            this.grid = grid;
        }

        /** Read once per tick; later cells of the tick reuse it. */
        List<MountedStorage> mounts() {
            if (mounts == null) mounts = batchStorages(grid);
            return mounts;
        }
    }

    /** Whether a pass moved anything, so the port keeps ticking fast. */
    public record PortTransfer(boolean changed) {
    }
}
