/*
 * Decides whether a Dyson storage cell can take part in a single exact batch transfer. The cell
 * inventory must accept the whole amount, and the storage mounted on the network must allow a
 * simulated one-unit extract or insert of the key. While that simulate runs, a thread-local Probe
 * names the inventory, key and direction, so isProbe can recognise exactly that call.
 * isPreferredStorage sets the same marker around the preferred-storage query, and each marker is
 * restored to its outer value afterwards.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.storage.DriveWatcher;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

final class DysonBatchStorageAccess {
    private static final ThreadLocal<Probe> PROBE = new ThreadLocal<>();
    private DysonBatchStorageAccess() { }

    /**
     * Accepts the Dyson inventory mounted directly or wrapped in a drive's DriveWatcher; any other
     * storage gives null.
     */
    static DysonStorageCellInventory exactInventory(MEStorage mounted) {
        if (mounted instanceof DysonStorageCellInventory exact) return exact;
        if (mounted instanceof DriveWatcher watcher && watcher.getCell() instanceof DysonStorageCellInventory exact) return exact;
        return null;
    }

    static boolean canTransfer(DysonNetworkBatchSources.Cell cell, AEKey key, CraftingQuantity amount,
            boolean debit, IActionSource source) {
        var identity = DysonStorageKeyResolver.id(key, cell.inventory().kind());
        // A key with no identity for this cell's kind, or a zero or negative amount, can never
        // transfer.
        if (identity == null || amount.signum() <= 0) return false;
        if (!cell.inventory().canApplySingleExactTransfer(identity, amount.toFluxValue(), debit)) return false;
        return probeMounted(cell, key, debit, source);
    }

    static boolean canExtractSnapshot(DysonNetworkBatchSources.Cell cell,
            DysonStorageCellInventory.ReadSnapshot snapshot, AEKey key, CraftingQuantity amount,
            IActionSource source) {
        var identity = DysonStorageKeyResolver.id(key, cell.inventory().kind());
        // The snapshot must belong to this very cell and hold the full amount; a snapshot of
        // another cell is rejected even if it holds enough.
        if (identity == null || amount.signum() <= 0 || snapshot == null
                || !snapshot.belongsTo(cell.inventory())
                || !snapshot.canExtract(identity, amount.toFluxValue())) return false;
        return probeMounted(cell, key, true, source);
    }

    private static boolean probeMounted(DysonNetworkBatchSources.Cell cell, AEKey key,
            boolean debit, IActionSource source) {
        var previous = PROBE.get();
        PROBE.set(new Probe(cell.inventory(), key, debit));
        try {
            long probe = debit
                    ? cell.visible().extract(key, 1L, Actionable.SIMULATE, source)
                    : cell.visible().insert(key, 1L, Actionable.SIMULATE, source);
            // Exactly one unit must come back; zero means the mounted storage would refuse the key
            // in that direction.
            return probe == 1L;
        } finally {
            if (previous == null) PROBE.remove();
            else PROBE.set(previous);
        }
    }

    static boolean isProbe(DysonStorageCellInventory inventory, AEKey key, long amount,
            Actionable mode, boolean debit) {
        // Matches only a one-unit simulate on the same inventory instance, key and direction; a
        // real transfer or any other amount is never treated as a probe.
        var probe = PROBE.get();
        return probe != null && probe.inventory() == inventory && probe.key().equals(key)
                && probe.debit() == debit && amount == 1L && mode == Actionable.SIMULATE;
    }

    static boolean isPreferredStorage(MEStorage mounted, AEKey key, IActionSource source) {
        var inventory = exactInventory(mounted);
        var identity = inventory == null ? null : DysonStorageKeyResolver.id(key, inventory.kind());
        // Without a Dyson inventory, or when it can't give up one unit, the query runs without a
        // marker.
        if (inventory == null || identity == null
                || !inventory.canApplySingleExactTransfer(identity, CraftingQuantity.one().toFluxValue(), true)) {
            return mounted.isPreferredStorageFor(key, source);
        }
        var previous = PROBE.get();
        PROBE.set(new Probe(inventory, key, true));
        try {
            return mounted.isPreferredStorageFor(key, source);
        } finally {
            if (previous == null) PROBE.remove();
            else PROBE.set(previous);
        }
    }

    private record Probe(DysonStorageCellInventory inventory, AEKey key, boolean debit) { }
}
