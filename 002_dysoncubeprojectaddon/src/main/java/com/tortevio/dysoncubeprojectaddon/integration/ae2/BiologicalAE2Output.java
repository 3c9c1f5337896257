/*
 * Moves the items in a biological hub's output inventory into the AE2 grid the hub resolves to,
 * applying each item's export rule, quota and optional configured cell target. target finds the
 * grid through the joint controller or the hub itself and, when a target is configured, requires
 * an anchor node on that same grid. push walks a snapshot of the entries, tries Dyson item cells
 * with exact writes first, and falls back to a destination's visible storage or the grid
 * inventory. Exact cells stay in batch mode for the whole push, and the finally block closes every
 * batch.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageHelper;

import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalLootInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalJointControllerBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Pushes biological hub outputs into the connected AE2 grid, preferring exact Dyson storage cells
 * and falling back to the grid inventory.
 */
final class BiologicalAE2Output {
    private BiologicalAE2Output() {
    }

    /**
     * Connected means target finds a usable grid, so a configured target in another dimension or
     * on another grid counts as not connected.
     */
    static boolean isConnected(BiologicalHubBlockEntity hub) {
        return target(hub) != null;
    }

    static void pushCapture(BiologicalCatchHubBlockEntity hub) {
        push(hub, OreProcessingExportSettings.Kind.MINED_ITEM);
    }

    static void pushProcessed(BiologicalProcessingHubBlockEntity hub) {
        push(hub, OreProcessingExportSettings.Kind.PROCESSED_ITEM);
    }

    private static void push(
            BiologicalHubBlockEntity hub, OreProcessingExportSettings.Kind kind) {
        // Entries are read once; transferMatching later changes the inventory itself while the
        // loop walks this list.
        List<BiologicalLootInventory.EntrySnapshot> entries =
                hub.getOutputInventory().entries();
        if (entries.isEmpty()) return;
        AE2WirelessTargetResolver.Target connection = target(hub);
        if (connection == null) return;
        IGrid grid = connection.grid();
        MEStorage network = grid.getStorageService().getInventory();
        if (network == null) return;
        // Inserts are attributed to the resolved node through a machine action source wrapped by
        // DysonTransferActionSource.
        IActionSource source = DysonTransferActionSource.wrap(
                IActionSource.ofMachine(connection::node));
        List<MiningHubAE2Output.Destination> destinations =
                MiningHubAE2Output.destinations(grid);
        // Item-kind exact cells are de-duplicated across destinations, so each cell gets exactly
        // one beginBatch and one endBatch.
        List<DysonStorageCellInventory> exactCells = destinations.stream()
                .map(MiningHubAE2Output.Destination::exact)
                .filter(cell -> cell != null
                        && cell.kind() == DysonStorageCellInventory.Kind.ITEM)
                .distinct().toList();
        // Batch exact-cell writes for the whole push and flush them once in the finally block.
        exactCells.forEach(DysonStorageCellInventory::beginBatch);
        BiologicalLootInventory inventory = hub.getOutputInventory();
        OreProcessingExportSettings settings = hub.getAE2ExportSettings();
        boolean directWrite = false;
        try {
            for (BiologicalLootInventory.EntrySnapshot entry : entries) {
                // Rechecked before each entry: the push stops when the hub cannot operate, the
                // node is no longer usable, or the node has moved to another grid since the push
                // began. The return still runs the finally block.
                if (!hub.canOperate() || !AE2WirelessTargetResolver.usable(connection)
                        || connection.node().getGrid() != grid) {
                    return;
                }
                ItemStack stack = entry.stack();
                AEItemKey key = AEItemKey.of(stack);
                if (key == null) continue;
                ResourceLocation id = key.getId();
                // Items without an export rule are enabled by default.
                if (!settings.rules(kind).containsKey(id)) {
                    settings.configure(id, kind, true, "");
                    hub.m_6596_();
                }
                BigNumber available = entry.amount();
                // For example, available 100 and reserved 30 give a surplus of 70. The 30 left
                // behind is not below the reservation, so 70 is offered. A reservation of 100 or
                // more skips the entry.
                if (hub instanceof BiologicalCatchHubBlockEntity capture) {
                    // Amounts needed by adjacent processors stay in the hub; only the surplus
                    // above that reservation may be exported.
                    BigNumber reserved =
                            capture.protectedForAdjacentProcessors(stack, available);
                    if (reserved.compareTo(available) >= 0) continue;
                    if (!reserved.isZero()) {
                        BigNumber surplus = available.deepCopy().subtract(reserved);
                        // When subtracting leaves the surplus equal to available, half is offered
                        // instead. The check below still skips the entry if the half kept back is
                        // smaller than the reservation.
                        if (surplus.compareTo(available) == 0) {
                            // The reservation did not reduce the amount; keep half back instead.
                            surplus = available.deepCopy().multiply(new BigNumber("0.5"));
                        }
                        if (available.deepCopy().subtract(surplus).compareTo(reserved) < 0) {
                            continue;
                        }
                        available = surplus;
                    }
                }
                // quoteExact sets the amount this rule allows for export; nothing is attempted
                // when that is zero or negative.
                BigNumber offered = settings.quoteExact(id, kind, available);
                if (offered.signum() <= 0) continue;
                AE2StorageCellTarget selected = settings.cellTarget(id, kind);
                // With a configured cell target only destinations whose target equals it remain,
                // and a target with an empty identity matches none.
                List<MiningHubAE2Output.Destination> candidates = selected == null
                        ? destinations : destinations.stream()
                                .filter(destination -> !selected.identity().isEmpty()
                                        && selected.equals(destination.target())).toList();
                boolean moved = false;
                for (MiningHubAE2Output.Destination destination : candidates) {
                    DysonStorageCellInventory cell = destination.exact();
                    // An exact write needs an item-kind cell and a key equal to its dropSecondary
                    // form.
                    if (cell == null || cell.kind() != DysonStorageCellInventory.Kind.ITEM
                            || !key.equals(key.dropSecondary()))
                        continue;
                    BigNumber receipt = inventory.transferMatching(
                            stack, offered,
                            (amount, simulate) -> insertExact(cell, key, amount, simulate),
                            ignored -> hub.m_6596_());
                    // A cell that accepts nothing lets the next candidate try; the first accepting
                    // cell ends the search for this entry.
                    if (receipt.signum() <= 0) continue;
                    settings.recordTransferredExact(id, kind, receipt);
                    directWrite = true;
                    moved = true;
                    break;
                }
                if (moved) continue;
                // Fallback: with no target, the whole grid inventory; with a target, the first
                // matching destination's visible storage; a target with no match is skipped.
                MEStorage destination = selected == null ? network
                        : candidates.isEmpty() ? null : candidates.get(0).visible();
                if (destination == null) continue;
                BigNumber receipt = inventory.transferMatching(
                        stack, offered,
                        (amount, simulate) -> insertFinite(
                                grid, destination, key, source, amount, simulate),
                        ignored -> hub.m_6596_());
                // The receipt is recorded here even when it is zero.
                settings.recordTransferredExact(id, kind, receipt);
            }
        } finally {
            // endBatch runs on every cell even after one throws. The first failure is rethrown
            // with later distinct failures attached as suppressed.
            RuntimeException firstFailure = null;
            for (DysonStorageCellInventory cell : exactCells) {
                try {
                    cell.endBatch();
                } catch (RuntimeException failure) {
                    if (firstFailure == null) firstFailure = failure;
                    else if (firstFailure != failure) firstFailure.addSuppressed(failure);
                }
            }
            // Exact writes go straight into cells rather than through the grid inventory, so the
            // grid's storage cache is invalidated after them and after any failure.
            if (directWrite || firstFailure != null) {
                grid.getStorageService().invalidateCache();
            }
            if (firstFailure != null) throw firstFailure;
        }
    }

    private static BigNumber insertExact(
            DysonStorageCellInventory cell, AEItemKey key, BigNumber amount, boolean simulate) {
        // InsertBeforeWriteException is reported as zero, so transferMatching treats the cell as
        // having accepted nothing.
        try {
            return cell.insertExact(
                            key.getId(), DysonStorageAmount.fromLedger(amount), simulate)
                    .exactNumber();
        } catch (DysonCellStorage.InsertBeforeWriteException failure) {
            return new BigNumber(0L);
        }
    }

    private static BigNumber insertFinite(
            IGrid grid, MEStorage inventory, AEItemKey key, IActionSource source,
            BigNumber amount, boolean simulate) {
        // quoteChunk caps the amount at Long.MAX_VALUE for AE2's long-based API. Simulation uses a
        // SIMULATE insert, while a real move uses StorageHelper.poweredInsert against the grid's
        // energy service.
        long finite = amount.quoteChunk(Long.MAX_VALUE);
        if (finite <= 0L) return new BigNumber(0L);
        return BigNumber.valueOf(simulate
                ? inventory.insert(key, finite, Actionable.SIMULATE, source)
                : StorageHelper.poweredInsert(
                        grid.getEnergyService(), inventory, key, finite, source));
    }

    private static AE2WirelessTargetResolver.Target target(BiologicalHubBlockEntity hub) {
        // The joint controller's network is tried first and the hub's own position second; either
        // result must be usable and have a grid.
        if (!(hub.m_58904_() instanceof ServerLevel level) || !hub.canOperate()) return null;
        BiologicalJointControllerBlockEntity controller = hub.jointController();
        AE2WirelessTargetResolver.Target local = controller == null ? null
                : AE2WirelessTargetResolver.resolveNetwork(level, controller.m_58899_());
        if (local == null) local = AE2WirelessTargetResolver.resolveNetwork(level, hub.m_58899_());
        if (!AE2WirelessTargetResolver.usable(local) || local.grid() == null) return null;
        // A configured target must be in this dimension and on the same live grid.
        OreProcessingExportSettings settings = hub.getAE2ExportSettings();
        if (!settings.hasTarget()) return local;
        // Dimensions are compared as the string form of the level's dimension id.
        if (!settings.targetDimension().equals(level.m_46472_().m_135782_().toString())) return null;
        AE2WirelessTargetResolver.Target anchor = AE2WirelessTargetResolver.inspect(
                level, BlockPos.m_122022_(settings.targetPosition()));
        // The anchor only validates: it must be usable and on the identical grid object, and the
        // hub's own resolved target is what is returned.
        return AE2WirelessTargetResolver.usable(anchor)
                && anchor.grid() == local.grid() ? local : null;
    }
}
