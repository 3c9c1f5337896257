/*
 * Finds where a processing output of one item key can go on an AE2 grid and delivers it there.
 * targets orders the grid's batch storages through BatchOutputRouter and returns two kinds of
 * Target. Exact targets are backed by a Dyson item cell inventory and addressed by the cell's
 * locator. Ordinary targets have an empty locator, no inventory, and are sized by a simulated
 * powered insert. Exact targets are applied with applyExact, which keeps a per-transfer receipt in
 * the cell, and released with releaseExact. Ordinary ones are filled by applyOrdinary. exactTarget
 * rebuilds an exact target from a "dyson-cell/" locator.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageHelper;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchOutputRouter;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingOutputTransactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class DysonProcessingNetworkOutput {
    private DysonProcessingNetworkOutput() {
    }

    /**
     * Invalid arguments or a zero request give an empty list. An exact target carries the full
     * request, while an ordinary one carries only what its simulated insert accepted, so the
     * amounts are separate candidates, not a split of the request.
     */
    static List<Target> targets(IGrid grid, IActionSource source, AEItemKey key, CraftingQuantity requested) {
        if (grid == null || source == null || !BatchItemIdentity.isSupportedOutput(key)
                || requested == null || requested.isZero()) {
            return List.of();
        }
        var mounts = DysonExactNetworkTransfer.batchStorages(grid);
        // Identities are counted over all item cells before routing, so a duplicated identity
        // disqualifies every copy, not just the later ones.
        var identities = identityCounts(mounts);
        var result = new ArrayList<Target>();
        // Mount priority and the preferred flag go to BatchOutputRouter.ordered, which fixes the
        // order of the loop below.
        var destinations = mounts.stream()
                .map(mount -> new BatchOutputRouter.Destination<>(
                        mount, mount.priority(),
                        DysonBatchStorageAccess.isPreferredStorage(mount.storage(), key, source)))
                .toList();
        for (var route : BatchOutputRouter.ordered(destinations)) {
            var mount = route.storage();
            var inventory = DysonBatchStorageAccess.exactInventory(mount.storage());
            if (inventory != null) {
                // A Dyson cell that is not an item cell, or cannot take the whole request, is
                // skipped outright and never retried as an ordinary insert.
                if (inventory.kind() != DysonStorageCellInventory.Kind.ITEM) continue;
                var cell = new DysonNetworkBatchSources.Cell(inventory, mount.storage(), mount.priority());
                if (!DysonBatchStorageAccess.canTransfer(cell, key, requested, false, source)) continue;
                var identity = inventory.batchIdentity();
                // Only cells with a batch identity unique on the grid can be addressed exactly.
                if (identity == null || identities.getOrDefault(identity, 0) > 1) continue;
                result.add(new Target(cell.locator(), mount, requested, inventory));
                continue;
            }
            // Non-Dyson storage takes a finite long amount. If ordinaryAmount gives zero or less,
            // the mount is skipped.
            var finite = BatchOutputRouter.ordinaryAmount(requested);
            if (finite <= 0) continue;
            var accepted = StorageHelper.poweredInsert(
                    grid.getEnergyService(), mount.storage(), key, finite, source, Actionable.SIMULATE);
            // SIMULATE moves nothing. A reply above the request is discarded, so asking for 64 and
            // being told 70 adds no target.
            if (accepted > 0 && accepted <= finite) {
                result.add(new Target("", mount, CraftingQuantity.of(accepted), null));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Matches "dyson-cell/" plus each item cell's existing identity. A second match returns null,
     * so an ambiguous locator never picks one of two cells. amount is stored unchecked.
     */
    static Target exactTarget(IGrid grid, String locator, CraftingQuantity amount) {
        if (grid == null || locator == null || !locator.startsWith("dyson-cell/")) return null;
        Target result = null;
        for (var mount : DysonExactNetworkTransfer.batchStorages(grid)) {
            var inventory = DysonBatchStorageAccess.exactInventory(mount.storage());
            if (inventory == null || inventory.kind() != DysonStorageCellInventory.Kind.ITEM) continue;
            var identity = inventory.existingBatchIdentity();
            if (identity == null || !locator.equals("dyson-cell/" + identity)) continue;
            if (result != null) return null;
            result = new Target(locator, mount, amount, inventory);
        }
        return result;
    }

    static boolean applyExact(Target target, UUID transfer, AEItemKey key,
            CraftingQuantity amount, IActionSource source, boolean complete) {
        if (target == null || target.inventory() == null || transfer == null
                || !BatchItemIdentity.isSupportedOutput(key)
                || amount == null || amount.isZero()) {
            return false;
        }
        var item = BatchItemIdentity.token(key);
        var inventory = target.inventory();
        var receipt = inventory.processingOutputReceipt(transfer);
        // A receipt already kept for this transfer must name the same item token and amount. A
        // retry with different values is refused rather than overwriting it.
        if (receipt != null && (!receipt.item().equals(item) || !receipt.amount().equals(amount))) {
            return false;
        }
        // Capacity is checked only on a first, non-completing apply. A call with complete set, or
        // one that finds an existing receipt, skips canTransfer.
        if (!complete && receipt == null) {
            var cell = new DysonNetworkBatchSources.Cell(
                    inventory, target.mount().storage(), target.mount().priority());
            if (!DysonBatchStorageAccess.canTransfer(cell, key, amount, false, source)) return false;
        }
        // The receipt is retained first, and the output is applied only if that succeeds.
        return inventory.retainProcessingReceipt(transfer, true, true)
                && inventory.applyProcessingOutput(transfer, item, amount.toFluxValue(), complete);
    }

    static boolean releaseExact(Target target, UUID transfer) {
        // Null and ordinary targets give false. Otherwise it calls retainProcessingReceipt with
        // the first flag false, where applyExact passes true.
        return target != null && target.inventory() != null
                && target.inventory().retainProcessingReceipt(transfer, false, true);
    }

    static CraftingQuantity applyOrdinary(IGrid grid, Target target, AEItemKey key, IActionSource source) {
        // Exact targets, which have an inventory, return zero here. The real insert uses MODULATE,
        // and an accepted amount outside 0..requested throws rather than being reported as a
        // quantity.
        if (target == null || target.inventory() != null) return CraftingQuantity.zero();
        var requested = BatchOutputRouter.ordinaryAmount(target.amount());
        if (requested <= 0) return CraftingQuantity.zero();
        var accepted = StorageHelper.poweredInsert(
                grid.getEnergyService(), target.mount().storage(), key, requested, source, Actionable.MODULATE);
        if (accepted < 0 || accepted > requested) {
            throw new IllegalStateException("Processing output storage returned an invalid accepted amount");
        }
        return CraftingQuantity.of(accepted);
    }

    static OreProcessingOutputTransactions.Receipt receipt(Target target, UUID transfer) {
        return target == null || target.inventory() == null
                ? null : target.inventory().processingOutputReceipt(transfer);
    }

    /**
     * Counts item cells per existing batch identity. Cells without one are not counted.
     */
    private static Map<UUID, Integer> identityCounts(List<DysonExactNetworkTransfer.MountedStorage> mounts) {
        var result = new HashMap<UUID, Integer>();
        for (var mount : mounts) {
            var inventory = DysonBatchStorageAccess.exactInventory(mount.storage());
            if (inventory == null || inventory.kind() != DysonStorageCellInventory.Kind.ITEM) continue;
            var identity = inventory.existingBatchIdentity();
            if (identity != null) result.merge(identity, 1, Integer::sum);
        }
        return result;
    }

    /**
     * An empty locator with a null inventory marks an ordinary target.
     */
    record Target(String locator, DysonExactNetworkTransfer.MountedStorage mount,
            CraftingQuantity amount, DysonStorageCellInventory inventory) {
    }
}
