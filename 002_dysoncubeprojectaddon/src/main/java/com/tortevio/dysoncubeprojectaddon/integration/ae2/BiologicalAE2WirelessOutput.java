/*
 * Moves items out of a biological hub's output inventory into an AE2 network reached wirelessly.
 * target resolves the network through the hub's joint controller, falling back to the hub's own
 * position. It rejects that network when a configured anchor is in another dimension, inactive, or
 * on a different grid. push gathers the export settings, batch storages and destinations, then
 * runs pushEntries, which walks the inventory entries and hands each stack to pushEntry. A stack
 * goes either to one configured storage cell or, without one, to every exact-capable mount and
 * then to the network; both paths take items out of the inventory first through transferReserved
 * and put back whatever the destination refused.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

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

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

final class BiologicalAE2WirelessOutput {
    private BiologicalAE2WirelessOutput() {
    }

    /**
     * A hub counts as connected when target finds a grid and any configured anchor checks out;
     * power and node activity are not looked at here.
     */
    static boolean isConnected(BiologicalHubBlockEntity hub) {
        return target(hub) != null;
    }

    /**
     * Capture hubs export under the mined-item rules and processing hubs under the processed-item
     * rules, so each kind keeps its own rule table in the same settings.
     */
    static void pushCapture(BiologicalCatchHubBlockEntity hub) {
        push(hub, OreProcessingExportSettings.Kind.MINED_ITEM);
    }

    static void pushProcessed(BiologicalProcessingHubBlockEntity hub) {
        push(hub, OreProcessingExportSettings.Kind.PROCESSED_ITEM);
    }

    private static void push(BiologicalHubBlockEntity hub, OreProcessingExportSettings.Kind kind) {
        AE2WirelessTargetResolver.Target target = target(hub);
        if (target == null || target.grid() == null) {
            return;
        }
        // Without a grid inventory there is nowhere for the fallback finite insert to go, so
        // nothing is pushed at all.
        var network = target.grid().getStorageService().getInventory();
        if (network == null) {
            return;
        }
        OreProcessingExportSettings settings = hub.getAE2ExportSettings();
        BiologicalLootInventory inventory = hub.getOutputInventory();
        List<DysonExactNetworkTransfer.MountedStorage> mounts = DysonExactNetworkTransfer.batchStorages(target.grid());
        // The destination list is passed as a supplier, leaving it to selectedDestinations whether
        // the grid's storages are enumerated.
        List<AE2ExportStorageTargets.Destination> destinations = MiningHubAE2WirelessOutput.selectedDestinations(
                settings,
                () -> AE2ExportStorageTargets.destinations(target.grid(), mounts));
        var actionSource = IActionSource.ofMachine(() -> target.node());
        // Only catch hubs hold stock back for neighbouring processors, with the reserve worked out
        // from the full amount held of that item; other hubs reserve nothing.
        Function<ItemStack, BigNumber> protectedAmount = hub instanceof BiologicalCatchHubBlockEntity capture
                ? stack -> capture.protectedForAdjacentProcessors(stack, available(inventory, stack))
                : ignored -> new BigNumber(0L);
        boolean changed = false;
        try {
            // The active check runs before every entry, so the loop stops once the hub can no
            // longer operate, the node loses activity or power, or the node moves to another grid.
            // Finite inserts go through StorageHelper.poweredInsert against the grid's energy
            // service.
            changed = pushEntries(settings, kind, inventory, network, destinations, mounts, actionSource,
                    () -> hub.canOperate() && target.node().isActive() && target.node().isPowered()
                            && target.node().getGrid() == target.grid(),
                    (destination, key, amount) -> StorageHelper.poweredInsert(target.grid().getEnergyService(),
                            destination, key, amount, actionSource),
                    protectedAmount);
        } catch (RuntimeException | Error failure) {
            // Items may already have moved when something throws, so the hub is still marked
            // changed and the storage cache invalidated before the failure is rethrown.
            MiningHubAE2WirelessOutput.notifyOutputChanged(failure, hub::setChanged,
                    () -> target.grid().getStorageService().invalidateCache());
            throw failure;
        }
        boolean structuralChange = changed;
        // On success the cache is only invalidated when some item actually moved.
        MiningHubAE2WirelessOutput.notifyOutputChanged(null, hub::setChanged, () -> {
            if (structuralChange) {
                target.grid().getStorageService().invalidateCache();
            }
        });
    }

    static boolean pushEntries(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            BiologicalLootInventory inventory,
            MEStorage network,
            List<AE2ExportStorageTargets.Destination> destinations,
            List<DysonExactNetworkTransfer.MountedStorage> mounts,
            IActionSource actionSource,
            BooleanSupplier active,
            FiniteInsertion insertion) {
        // Overload without a reserve: every stack may be offered in full.
        return pushEntries(settings, kind, inventory, network, destinations, mounts, actionSource, active,
                insertion, ignored -> new BigNumber(0L));
    }

    static boolean pushEntries(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            BiologicalLootInventory inventory,
            MEStorage network,
            List<AE2ExportStorageTargets.Destination> destinations,
            List<DysonExactNetworkTransfer.MountedStorage> mounts,
            IActionSource actionSource,
            BooleanSupplier active,
            FiniteInsertion insertion,
            Function<ItemStack, BigNumber> protectedAmount) {
        // All entries are pushed inside a single batched scope over the exact storages.
        return MiningHubAE2WirelessOutput.withBatchedExactStorages(mounts, () -> {
            boolean transferred = false;
            for (var entry : inventory.entries()) {
                // Entries after a failed active check stay in the inventory for a later push.
                if (!active.getAsBoolean()) {
                    break;
                }
                BigNumber reserved = protectedAmount.apply(entry.stack());
                // A null reserve counts as zero, and the OR keeps the result true once any entry
                // moved items while still pushing every later entry.
                transferred |= pushEntry(settings, kind, inventory, entry.stack(), network, destinations,
                        mounts, actionSource, insertion, reserved == null ? new BigNumber(0L) : reserved);
            }
            return transferred;
        });
    }

    static boolean pushEntry(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            BiologicalLootInventory inventory,
            ItemStack stack,
            MEStorage network,
            List<AE2ExportStorageTargets.Destination> destinations,
            List<DysonExactNetworkTransfer.MountedStorage> mounts,
            IActionSource actionSource,
            FiniteInsertion finiteInsertion) {
        return pushEntry(settings, kind, inventory, stack, network, destinations, mounts, actionSource,
                finiteInsertion, new BigNumber(0L));
    }

    private static boolean pushEntry(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            BiologicalLootInventory inventory,
            ItemStack stack,
            MEStorage network,
            List<AE2ExportStorageTargets.Destination> destinations,
            List<DysonExactNetworkTransfer.MountedStorage> mounts,
            IActionSource actionSource,
            FiniteInsertion finiteInsertion,
            BigNumber protectedAmount) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // An item seen for the first time gets a rule for this kind, set with true and an empty
        // string, before its cell target is read.
        if (!settings.rules(kind).containsKey(id)) {
            settings.configure(id, kind, true, "");
        }
        AEItemKey key = AEItemKey.of(stack);
        AE2StorageCellTarget selected = settings.cellTarget(id, kind);
        // With a configured cell the stack goes only there, and nothing moves if that cell is not
        // among the destinations. An exact-capable destination takes the exact path; any other
        // gets a finite insert into its visible storage.
        if (selected != null) {
            AE2ExportStorageTargets.Destination destination = AE2ExportStorageTargets.select(destinations, selected);
            if (destination == null) {
                return false;
            }
            return destination.exact() != null
                    ? pushExact(settings, kind, inventory, stack, key, destination, actionSource, protectedAmount)
                    : pushFinite(settings, kind, inventory, stack, key, destination.visible(), finiteInsertion,
                            protectedAmount);
        }
        boolean changed = false;
        // Without a cell, each mount exposing an exact inventory gets an exact push in list order,
        // and what remains then goes to the network as a finite insert.
        for (var mount : mounts) {
            var exact = DysonBatchStorageAccess.exactInventory(mount.storage());
            if (exact == null) {
                continue;
            }
            changed |= pushExact(settings, kind, inventory, stack, key,
                    new AE2ExportStorageTargets.Destination(null, mount.storage(), exact, mount.priority()),
                    actionSource, protectedAmount);
        }
        // pushFinite is the left operand, so it runs even when an exact push already moved items.
        return pushFinite(settings, kind, inventory, stack, key, network, finiteInsertion, protectedAmount)
                || changed;
    }

    private static BigNumber offered(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            BiologicalLootInventory inventory,
            ItemStack stack,
            BigNumber protectedAmount) {
        for (var entry : inventory.entries()) {
            if (ItemStack.isSameItemSameComponents(stack, entry.stack())) {
                BigNumber available = entry.amount();
                // A positive reserve is taken off first, capped at what is held: with 10 held and
                // 4 reserved, 6 remain to offer; with 15 reserved, 0 remain.
                if (protectedAmount != null && protectedAmount.signum() > 0) {
                    BigNumber reserved = protectedAmount.compareTo(available) >= 0
                            ? available.deepCopy()
                            : protectedAmount.deepCopy();
                    BigNumber surplus = available.deepCopy().subtract(reserved);
                    available = surplus.compareTo(available) == 0
                            ? available.deepCopy().multiply(new BigNumber("0.5"))
                            : surplus;
                }
                // The settings turn the remaining amount into the final offer for this item and
                // kind.
                return settings.quoteExact(BuiltInRegistries.ITEM.getKey(stack.getItem()), kind, available);
            }
        }
        return new BigNumber(0L);
    }

    private static boolean pushExact(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            BiologicalLootInventory inventory,
            ItemStack stack,
            AEItemKey key,
            AE2ExportStorageTargets.Destination destination,
            IActionSource actionSource,
            BigNumber protectedAmount) {
        BigNumber offered = offered(settings, kind, inventory, stack, protectedAmount);
        try {
            // The destination is probed before anything leaves the inventory; a refusal or an
            // exception during the probe counts as no transfer.
            if (!AE2ExportStorageTargets.acceptsExact(destination, key, offered, actionSource)) {
                return false;
            }
        } catch (RuntimeException exception) {
            return false;
        }
        BigNumber inserted = transferReserved(inventory, stack, offered,
                amount -> destination.exact().insertExact(key.getId(), amount, false));
        // The settings are told how much actually went in, even when that is zero.
        settings.recordTransferredExact(key.getId(), kind, inserted);
        return inserted.signum() > 0;
    }

    private static boolean pushFinite(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            BiologicalLootInventory inventory,
            ItemStack stack,
            AEItemKey key,
            MEStorage destination,
            FiniteInsertion insertion,
            BigNumber protectedAmount) {
        if (destination == null) {
            return false;
        }
        BigNumber quote = offered(settings, kind, inventory, stack, protectedAmount);
        // The quote is cut to a long chunk, and a chunk of zero or less ends the push here.
        long amount = quote.quoteChunk(Long.MAX_VALUE);
        if (amount <= 0L) {
            return false;
        }
        BigNumber inserted = transferReserved(inventory, stack, BigNumber.valueOf(amount), reserved -> {
            long count = reserved.quoteChunk(amount);
            if (count <= 0L) {
                return new BigNumber(0L);
            }
            // The reply is clamped to the range 0 to count, so a destination reporting 70 for a 64
            // request counts as 64 and a negative reply as 0.
            long accepted = Math.max(0L, Math.min(count, insertion.insert(destination, key, count)));
            return BigNumber.valueOf(accepted);
        });
        settings.recordTransferredExact(key.getId(), kind, inserted);
        return inserted.signum() > 0;
    }

    /**
     * Unlike offered, gives the whole held amount with no reserve or quote applied, and zero when
     * the item is absent.
     */
    private static BigNumber available(BiologicalLootInventory inventory, ItemStack stack) {
        for (var entry : inventory.entries()) {
            if (ItemStack.isSameItemSameComponents(stack, entry.stack())) {
                return entry.amount();
            }
        }
        return new BigNumber(0L);
    }

    static BigNumber transferReserved(
            BiologicalLootInventory inventory,
            ItemStack stack,
            BigNumber offered,
            Function<BigNumber, BigNumber> insertion) {
        // Items are extracted before insertion so they are never counted both in the inventory and
        // at the destination; if nothing could be extracted there is nothing to do.
        BigNumber reserved = inventory.extractMatching(stack, offered, false);
        if (reserved.signum() <= 0) {
            return new BigNumber(0L);
        }
        BigNumber inserted = new BigNumber(0L);
        try {
            // The insertion receives a copy, and any acceptance above what was reserved is capped
            // at the reserved amount.
            BigNumber accepted = insertion.apply(reserved.deepCopy());
            if (accepted != null && accepted.signum() > 0) {
                inserted = accepted.compareTo(reserved) <= 0
                        ? accepted.deepCopy() : reserved.deepCopy();
            }
        } catch (RuntimeException exception) {
            return new BigNumber(0L);
        } finally {
            // Runs on success and on exception alike: what was reserved but not inserted goes back
            // to the inventory, so 100 reserved with 30 accepted puts 70 back. After a
            // RuntimeException zero is reported and the remainder is still returned.
            if (inserted.compareTo(reserved) < 0) {
                inventory.add(stack, reserved.deepCopy().subtract(inserted.deepCopy()));
            }
        }
        return inserted;
    }

    private static AE2WirelessTargetResolver.Target target(BiologicalHubBlockEntity hub) {
        // Client-side levels and hubs that cannot operate have no target.
        if (!(hub.getLevel() instanceof ServerLevel level) || !hub.canOperate()) {
            return null;
        }
        BiologicalJointControllerBlockEntity controller = hub.jointController();
        // The joint controller's position is tried first; the hub's own position is tried only
        // when that finds nothing.
        var target = controller == null ? null : AE2WirelessTargetResolver.resolveNetwork(level, controller.getBlockPos());
        if (target == null) {
            target = AE2WirelessTargetResolver.resolveNetwork(level, hub.getBlockPos());
        }
        if (target == null || target.grid() == null) {
            return null;
        }
        OreProcessingExportSettings settings = hub.getAE2ExportSettings();
        // Without a configured target, the resolved network is used as it is.
        if (!settings.hasTarget()) {
            return target;
        }
        // A configured target counts only in the hub's own dimension, compared by the dimension's
        // location string.
        if (!settings.targetDimension().equals(level.dimension().location().toString())) {
            return null;
        }
        var anchor = AE2WirelessTargetResolver.inspect(level, BlockPos.of(settings.targetPosition()));
        // The anchor block at the stored position must have an active node on the very same grid
        // instance as the resolved network.
        return anchor != null && anchor.node() != null && anchor.node().isActive()
                && anchor.node().getGrid() == target.grid() ? target : null;
    }

    /**
     * Inserts up to amount of key into destination and returns how many were accepted; pushFinite
     * clamps that reply before using it.
     */
    @FunctionalInterface
    interface FiniteInsertion {
        long insert(appeng.api.storage.MEStorage destination, AEItemKey key, long amount);
    }
}
