/*
 * Pushes a cosmic mining hub's stored output into the AE2 grid that the hub reaches wirelessly.
 * push finds the target grid for a hub in a server level, scans export destinations only when some
 * enabled rule names a storage cell, opens a batch on each distinct exact cell inventory, and then
 * lets pushEntries walk mined items, fluids, lightning resources and the products of connected
 * processing hubs. Each entry goes through pushEntry, which sends either to one selected
 * destination or to every exact mount and then the whole network. Every transfer reserves from the
 * source first, inserts, refunds the shortfall and records the amount in the export settings. When
 * anything moved, the hub is marked and the grid's storage cache is invalidated.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageHelper;

import com.tortevio.dysoncubeprojectaddon.integration.ae2lt.AE2LightningResourceKeys;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightningResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.LongUnaryOperator;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

final class MiningHubAE2WirelessOutput {
    private MiningHubAE2WirelessOutput() {
    }

    /**
     * Is true only when the hub sits in a server level and the resolver finds a machine network at
     * its position.
     */
    static boolean isConnected(CosmicMiningHubBlockEntity hub) {
        return target(hub) != null;
    }

    static void push(CosmicMiningHubBlockEntity hub) {
        AE2WirelessTargetResolver.Target target = target(hub);
        if (target == null) {
            return;
        }
        // Without a grid inventory there is nowhere for the fallback finite inserts to go, so
        // nothing is pushed.
        MEStorage network = target.grid().getStorageService().getInventory();
        if (network == null) {
            return;
        }
        OreProcessingExportSettings settings = hub.getAE2ExportSettings();
        // The mounted storages are read once and shared by the destination scan, the batching and
        // every pushEntry call, so all of them see the same list.
        List<DysonExactNetworkTransfer.MountedStorage> mounts =
                DysonExactNetworkTransfer.batchStorages(target.grid());
        // The supplier defers the destination scan; selectedDestinations runs it only when some
        // rule targets a specific cell.
        List<AE2ExportStorageTargets.Destination> destinations = selectedDestinations(
                settings,
                () -> AE2ExportStorageTargets.destinations(target.grid(), mounts));
        // Inserts are attributed to the target's grid node as a machine action.
        IActionSource actionSource = IActionSource.ofMachine(target::node);
        boolean changed;
        try {
            changed = withBatchedExactStorages(mounts, () -> pushEntries(
                    hub,
                    settings,
                    target.grid(),
                    network,
                    destinations,
                    mounts,
                    actionSource));
        } catch (RuntimeException | Error failure) {
            // Some entries may already have moved before the failure, so the hub is still marked
            // and the cache invalidated. Failures from these callbacks are suppressed onto the
            // original failure, which is then rethrown.
            notifyOutputChanged(
                    failure,
                    hub::markExternalOutputChanged,
                    () -> target.grid().getStorageService().invalidateCache());
            throw failure;
        }
        if (changed) {
            // On success a failure in either callback is thrown from notifyOutputChanged, after
            // both callbacks have run.
            notifyOutputChanged(
                    null,
                    hub::markExternalOutputChanged,
                    () -> target.grid().getStorageService().invalidateCache());
        }
    }

    // External callbacks are isolated while never hiding the transfer result/exception that is already propagating.
    static void notifyOutputChanged(
            Throwable operationFailure,
            Runnable markSource,
            Runnable invalidateNetwork) {
        // Both callbacks always run, even when the first one throws.
        Throwable failure = operationFailure;
        try {
            markSource.run();
        } catch (RuntimeException | Error notificationFailure) {
            // The first failure becomes the primary one and later ones are attached as suppressed;
            // the identity check matters because a Throwable cannot suppress itself.
            if (failure == null) {
                failure = notificationFailure;
            } else if (notificationFailure != failure) {
                failure.addSuppressed(notificationFailure);
            }
        }
        try {
            invalidateNetwork.run();
        } catch (RuntimeException | Error notificationFailure) {
            if (failure == null) {
                failure = notificationFailure;
            } else if (notificationFailure != failure) {
                failure.addSuppressed(notificationFailure);
            }
        }
        // With an operation failure the caller rethrows that failure itself, so nothing is thrown
        // here; otherwise the first notification failure is thrown.
        if (operationFailure == null) {
            if (failure instanceof RuntimeException notificationFailure) {
                throw notificationFailure;
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }
    }

    /**
     * Walks four groups in a fixed order: hub items, hub fluids, lightning resources, then each
     * connected processor's products. It returns true if any entry moved anything.
     */
    static boolean pushEntries(
            CosmicMiningHubBlockEntity hub,
            OreProcessingExportSettings settings,
            IGrid grid,
            MEStorage network,
            List<AE2ExportStorageTargets.Destination> destinations,
            List<DysonExactNetworkTransfer.MountedStorage> mounts,
            IActionSource actionSource) {
        boolean changed = false;
        var inventory = hub.getAbsoluteMiningInventory();
        for (var entry : inventory.itemEntries()) {
            Item item = BuiltInRegistries.ITEM.get(entry.id());
            AEItemKey key = item == null ? null : AEItemKey.of(item);
            // Entries whose id gives no item or no AE key are skipped rather than failing the
            // whole push.
            if (key == null) {
                continue;
            }
            changed |= pushEntry(
                    settings,
                    entry.id(),
                    OreProcessingExportSettings.Kind.MINED_ITEM,
                    inventory,
                    key,
                    grid,
                    network,
                    destinations,
                    mounts,
                    actionSource);
        }
        for (var entry : inventory.fluidEntries()) {
            Fluid fluid = BuiltInRegistries.FLUID.get(entry.id());
            // The empty fluid is given no key, so it is never exported.
            AEFluidKey key = fluid == null || fluid == Fluids.EMPTY ? null : AEFluidKey.of(fluid);
            if (key == null) {
                continue;
            }
            changed |= pushEntry(
                    settings,
                    entry.id(),
                    OreProcessingExportSettings.Kind.FLUID,
                    inventory,
                    key,
                    grid,
                    network,
                    destinations,
                    mounts,
                    actionSource);
        }
        for (PlanetaryLightningResource resource : PlanetaryLightningResource.values()) {
            AEKey key = AE2LightningResourceKeys.key(resource);
            // A lightning resource is skipped when it has no AE key or when its stored amount is
            // zero or negative.
            if (key == null || hub.getStoredLightning(resource).signum() <= 0) {
                continue;
            }
            // Lightning is wrapped in an OutputSource over the hub's own store. Its finite quote
            // is finiteAmount, which caps the amount at Long.MAX_VALUE.
            OutputSource source = new OutputSource(
                    () -> hub.getStoredLightning(resource),
                    amount -> hub.extractLightning(resource, amount, false),
                    amount -> hub.refundLightning(resource, amount),
                    MiningHubAE2WirelessOutput::finiteAmount);
            changed |= pushEntry(
                    settings,
                    resource.id(),
                    OreProcessingExportSettings.Kind.MINED_ITEM,
                    source,
                    key,
                    grid,
                    network,
                    destinations,
                    mounts,
                    actionSource);
        }
        // Products use the PROCESSED_ITEM kind. Each processor that moved anything is marked here,
        // while the hub itself is marked in push.
        for (var processor : hub.getConnectedProcessingHubs()) {
            var products = processor.getProductInventory();
            for (var entry : products.itemEntries()) {
                Item item = BuiltInRegistries.ITEM.get(entry.id());
                AEItemKey key = item == null ? null : AEItemKey.of(item);
                if (key == null) {
                    continue;
                }
                if (pushEntry(
                        settings,
                        entry.id(),
                        OreProcessingExportSettings.Kind.PROCESSED_ITEM,
                        products,
                        key,
                        grid,
                        network,
                        destinations,
                        mounts,
                        actionSource)) {
                    processor.markExternalOutputChanged();
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Returns the scanned destinations as soon as any enabled rule of any kind has a cell target.
     * Otherwise it returns an empty list and the scan never runs.
     */
    static List<AE2ExportStorageTargets.Destination> selectedDestinations(
            OreProcessingExportSettings settings,
            Supplier<List<AE2ExportStorageTargets.Destination>> scan) {
        for (var kind : List.of(
                OreProcessingExportSettings.Kind.MINED_ITEM,
                OreProcessingExportSettings.Kind.PROCESSED_ITEM,
                OreProcessingExportSettings.Kind.FLUID)) {
            for (var entry : settings.rules(kind).entrySet()) {
                if (entry.getValue().enabled()
                        && settings.cellTarget(entry.getKey(), kind) != null) {
                    return scan.get();
                }
            }
        }
        return List.of();
    }

    static <T> T withBatchedExactStorages(
            List<DysonExactNetworkTransfer.MountedStorage> mounts,
            Supplier<T> operation) {
        // The identity set ensures that a cell reached through several mounts gets beginBatch only
        // once.
        Set<DysonStorageCellInventory> seen =
                Collections.newSetFromMap(new IdentityHashMap<>());
        List<DysonStorageCellInventory> cells = new ArrayList<>();
        for (DysonExactNetworkTransfer.MountedStorage mount : mounts) {
            DysonStorageCellInventory cell =
                    DysonBatchStorageAccess.exactInventory(mount.storage());
            if (cell != null && seen.add(cell)) {
                cells.add(cell);
            }
        }
        // begun counts successful beginBatch calls, so only those batches are ended. If the third
        // beginBatch throws, begun is 2 and cells 1 and 0 are ended.
        int begun = 0;
        Throwable operationFailure = null;
        try {
            for (DysonStorageCellInventory cell : cells) {
                cell.beginBatch();
                begun += 1;
            }
            return operation.get();
        } catch (RuntimeException | Error failure) {
            // Remembering the failure tells the finally block not to throw over it.
            operationFailure = failure;
            throw failure;
        } finally {
            // End started batches in reverse order; finalization failures surface only if the operation succeeded.
            Throwable finalizationFailure = operationFailure;
            for (int index = begun - 1; index >= 0; index--) {
                try {
                    cells.get(index).endBatch();
                } catch (RuntimeException | Error failure) {
                    // The first end failure becomes primary and later ones are suppressed onto it,
                    // or onto the operation failure when there is one.
                    if (finalizationFailure == null) {
                        finalizationFailure = failure;
                    } else if (finalizationFailure != failure) {
                        finalizationFailure.addSuppressed(failure);
                    }
                }
            }
            if (operationFailure == null) {
                if (finalizationFailure instanceof RuntimeException failure) {
                    throw failure;
                }
                if (finalizationFailure instanceof Error error) {
                    throw error;
                }
            }
        }
    }

    /**
     * Adapts an inventory to an OutputSource. The FLUID kind reads and extracts fluid amounts, and
     * every other kind reads and extracts item amounts. Refunds go back through the key's type,
     * and finite offers use MiningPortMEStorage::quote.
     */
    static boolean pushEntry(
            OreProcessingExportSettings settings,
            ResourceLocation id,
            OreProcessingExportSettings.Kind kind,
            AbsoluteMiningInventory source,
            AEKey key,
            IGrid grid,
            MEStorage network,
            List<AE2ExportStorageTargets.Destination> destinations,
            List<DysonExactNetworkTransfer.MountedStorage> mounts,
            IActionSource actionSource) {
        boolean fluid = kind == OreProcessingExportSettings.Kind.FLUID;
        OutputSource output = new OutputSource(
                () -> fluid ? source.getFluidAmount(id) : source.getItemAmount(id),
                amount -> fluid
                        ? source.extractFluidExact(id, amount, false)
                        : source.extractItemExact(id, amount, false),
                amount -> refund(source, key, amount),
                MiningPortMEStorage::quote);
        return pushEntry(settings, id, kind, output, key, grid, network, destinations, mounts, actionSource);
    }

    static boolean pushEntry(
            OreProcessingExportSettings settings,
            ResourceLocation id,
            OreProcessingExportSettings.Kind kind,
            OutputSource source,
            AEKey key,
            IGrid grid,
            MEStorage network,
            List<AE2ExportStorageTargets.Destination> destinations,
            List<DysonExactNetworkTransfer.MountedStorage> mounts,
            IActionSource actionSource) {
        // With a cell target, only that destination is used, and a target that is not among the
        // scanned destinations moves nothing. Exact inventories take the BigNumber path, and other
        // destinations take the finite path through the destination's visible storage.
        AE2StorageCellTarget selected = settings.cellTarget(id, kind);
        if (selected != null) {
            var destination = AE2ExportStorageTargets.select(destinations, selected);
            if (destination == null) {
                return false;
            }
            if (destination.exact() != null) {
                return pushExact(settings, id, kind, source, key, destination, actionSource)
                        .signum() > 0;
            }
            return pushFinite(settings, id, kind, source, key, grid, destination.visible(), actionSource) > 0L;
        }
        // Without a target, each mount that has an exact inventory is tried in list order. The
        // rest then goes to the whole network. The source amount is read again on each push, so
        // later pushes see only what is left.
        boolean changed = false;
        for (var mount : mounts) {
            DysonStorageCellInventory exact = DysonBatchStorageAccess.exactInventory(mount.storage());
            if (exact == null) {
                continue;
            }
            var destination = new AE2ExportStorageTargets.Destination(null, mount.storage(), exact, mount.priority());
            changed |= pushExact(settings, id, kind, source, key, destination, actionSource).signum() > 0;
        }
        // pushFinite comes first in the expression, so the network insert runs even when exact
        // mounts already changed something.
        return pushFinite(settings, id, kind, source, key, grid, network, actionSource) > 0L || changed;
    }

    private static BigNumber pushExact(
            OreProcessingExportSettings settings,
            ResourceLocation id,
            OreProcessingExportSettings.Kind kind,
            OutputSource source,
            AEKey key,
            AE2ExportStorageTargets.Destination destination,
            IActionSource actionSource) {
        BigNumber available = source.available().get();
        // The quoted amount is checked against the destination here, and transferExactReserved
        // quotes it once more before reserving.
        BigNumber offered = settings.quoteExact(id, kind, available);
        if (!AE2ExportStorageTargets.acceptsExact(destination, key, offered, actionSource)) {
            // A refusing destination returns zero without touching the source.
            return BigNumber.valueOf(0L);
        }
        return transferExactReserved(
                settings,
                id,
                kind,
                offered,
                source.extract(),
                amount -> destination.exact().insertExact(id, amount, false),
                source.refund());
    }

    private static long pushFinite(
            OreProcessingExportSettings settings,
            ResourceLocation id,
            OreProcessingExportSettings.Kind kind,
            OutputSource source,
            AEKey key,
            IGrid grid,
            MEStorage destination,
            IActionSource actionSource) {
        BigNumber available = source.available().get();
        // The BigNumber amount is turned into a long offer by the source's finite quote. What is
        // actually extracted is converted back through finiteAmount, and the insert into the
        // destination storage is powered by the grid's energy service.
        return transferReserved(
                settings,
                id,
                kind,
                source.finiteQuote().applyAsLong(available),
                amount -> finiteAmount(source.extract().apply(BigNumber.valueOf(amount))),
                amount -> StorageHelper.poweredInsert(
                        grid.getEnergyService(),
                        destination,
                        key,
                        amount,
                        actionSource),
                amount -> source.refund().accept(BigNumber.valueOf(amount)));
    }

    /**
     * Null or non-positive gives 0, and anything at or above Long.MAX_VALUE gives Long.MAX_VALUE.
     * Other values give their long value, floored at 0, so 5 gives 5.
     */
    static long finiteAmount(BigNumber amount) {
        if (amount == null || amount.signum() <= 0) {
            return 0L;
        }
        return amount.compareTo(BigNumber.valueOf(Long.MAX_VALUE)) >= 0
                ? Long.MAX_VALUE
                : Math.max(0L, amount.getEnergyStoredLong());
    }

    /**
     * Holds four functions: the current amount, an extract that returns what it actually took, a
     * refund that puts an amount back, and a quote that turns the available amount into a long
     * offer.
     */
    record OutputSource(
            Supplier<BigNumber> available,
            Function<BigNumber, BigNumber> extract,
            Consumer<BigNumber> refund,
            ToLongFunction<BigNumber> finiteQuote) {
    }

    private static void refund(AbsoluteMiningInventory source, AEKey key, BigNumber amount) {
        // A one-unit fluid stack only identifies the fluid, and the real amount is passed
        // separately. Keys that are neither fluid nor item are not refunded.
        if (key instanceof AEFluidKey fluid) {
            source.addFluid(fluid.toStack(1), amount);
        } else if (key instanceof AEItemKey item) {
            source.addItem(item.toStack(), amount);
        }
    }

    static BigNumber transferExactReserved(
            OreProcessingExportSettings settings,
            ResourceLocation id,
            OreProcessingExportSettings.Kind kind,
            BigNumber available,
            Function<BigNumber, BigNumber> reserve,
            Function<BigNumber, BigNumber> insertion,
            Consumer<BigNumber> refund) {
        // Reserves the quoted amount, inserts it, refunds whatever was not inserted, and records
        // the inserted amount.
        BigNumber offered = settings.quoteExact(id, kind, available);
        if (offered.signum() <= 0) {
            return BigNumber.valueOf(0L);
        }
        // Offered is passed as a copy, and differences are taken on copies, so offered and
        // reserved keep their values for the checks that follow.
        BigNumber reserved = reserve.apply(offered.deepCopy());
        if (reserved == null || reserved.signum() <= 0) {
            return BigNumber.valueOf(0L);
        }
        // An over-reservation is refunded. For example, offered 100 and reserved 120 refunds 20
        // and carries on with 100.
        if (reserved.compareTo(offered) > 0) {
            refund.accept(reserved.deepCopy().subtract(offered.deepCopy()));
            reserved = offered;
        }
        BigNumber inserted;
        try {
            inserted = insertion.apply(reserved.deepCopy());
        } catch (RuntimeException exception) {
            refund.accept(reserved);
            return BigNumber.valueOf(0L);
        }
        // A null or negative result counts as zero, and a result above the reservation is capped.
        // Reserved 100 with 60 inserted refunds 40 and records 60.
        if (inserted == null || inserted.signum() < 0) {
            inserted = BigNumber.valueOf(0L);
        }
        if (inserted.compareTo(reserved) > 0) {
            inserted = reserved.deepCopy();
        }
        if (inserted.compareTo(reserved) < 0) {
            refund.accept(reserved.deepCopy().subtract(inserted.deepCopy()));
        }
        // Unlike the finite path, this records even a zero transfer.
        settings.recordTransferredExact(id, kind, inserted);
        return inserted;
    }

    static long transferReserved(
            OreProcessingExportSettings settings,
            ResourceLocation id,
            OreProcessingExportSettings.Kind kind,
            long available,
            LongUnaryOperator reserve,
            LongUnaryOperator insertion,
            LongConsumer refund) {
        // Missing arguments or a non-positive amount end the transfer before the source is
        // touched.
        if (settings == null
                || id == null
                || reserve == null
                || insertion == null
                || available <= 0L) {
            return 0L;
        }
        long offered = settings.quote(id, kind, available);
        if (offered <= 0L) {
            return 0L;
        }
        // The reserve result is clamped into the range 0 to offered, and a reserve that throws
        // counts as 0.
        long reserved = clamp(invoke(reserve, offered), offered);
        if (reserved <= 0L) {
            return 0L;
        }
        long inserted;
        try {
            inserted = clamp(insertion.applyAsLong(reserved), reserved);
        } catch (RuntimeException exception) {
            if (refund != null) {
                refund.accept(reserved);
            }
            return 0L;
        }
        // Reserved 64 with 40 inserted refunds 24 and records 40. A null refund skips giving back
        // the shortfall.
        if (inserted < reserved && refund != null) {
            refund.accept(reserved - inserted);
        }
        // Only positive transfers are recorded.
        if (inserted > 0L) {
            settings.recordTransferred(id, kind, inserted);
        }
        return inserted;
    }

    /**
     * Turns a RuntimeException from the reserve into 0, so transferReserved stops without
     * inserting anything.
     */
    private static long invoke(LongUnaryOperator operation, long value) {
        try {
            return operation.applyAsLong(value);
        } catch (RuntimeException exception) {
            return 0L;
        }
    }

    /**
     * Bounds value to the range 0 to maximum. For example, clamp(-5, 10) gives 0 and clamp(15, 10)
     * gives 10.
     */
    private static long clamp(long value, long maximum) {
        return Math.max(0L, Math.min(maximum, value));
    }

    private static AE2WirelessTargetResolver.Target target(CosmicMiningHubBlockEntity hub) {
        // Only server levels resolve a network, so on the client the hub never counts as
        // connected.
        return hub.getLevel() instanceof ServerLevel level
                ? AE2WirelessTargetResolver.resolveMachineNetwork(level, hub.getBlockPos())
                : null;
    }
}
