/*
 * Lists the storage cells of an AE2 grid that can be chosen as export targets, and re-checks a
 * chosen target before use. A cell qualifies only when its drive is active, powered, loaded and on
 * the grid. Its MEStorage instance must also appear in the grid's batch storage list, whose
 * priority it takes. Each cell becomes a Destination keyed by an AE2StorageCellTarget of
 * dimension, position, slot, item id and batch identity. Targets are found again by equality with
 * that key, so a changed identity makes a stored target unavailable.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

final class AE2ExportStorageTargets {
    private AE2ExportStorageTargets() {
    }

    /**
     * Encoded targets are joined with ";" in dimension, position and slot order. The result is an
     * empty string when no cell qualifies.
     */
    static String options(CosmicMiningHubBlockEntity hub) {
        return destinations(hub).stream()
                .map(destination -> destination.target().encode())
                .collect(Collectors.joining(";"));
    }

    static boolean isAvailable(CosmicMiningHubBlockEntity hub, AE2StorageCellTarget target) {
        return target != null && select(destinations(hub), target) != null;
    }

    static AE2StorageCellTarget bind(CosmicMiningHubBlockEntity hub, AE2StorageCellTarget target) {
        return bind(destinations(hub), target);
    }

    /**
     * For a cell with an exact inventory, the target's identity must equal the recorded batch
     * UUID, or be empty when none is recorded. In that case batchIdentity() supplies a UUID, which
     * existingBatchIdentity() must then report. The returned target carries that UUID, so a target
     * made before any batch existed comes back with its identity filled in.
     */
    static AE2StorageCellTarget bind(List<Destination> destinations, AE2StorageCellTarget target) {
        Destination selected = select(destinations, target);
        if (selected == null) {
            return null;
        }
        DysonStorageCellInventory exact = selected.exact();
        if (exact == null) {
            // Cells without an exact inventory return the matched target unchanged.
            return selected.target();
        }
        if (!exact.readSnapshot().usable()) {
            return null;
        }
        UUID existing = exact.existingBatchIdentity();
        if (!target.identity().equals(existing == null ? "" : existing.toString())) {
            return null;
        }
        UUID batch = existing == null ? exact.batchIdentity() : existing;
        // Usability and the recorded identity are checked again after batchIdentity(). Any
        // mismatch yields null rather than a target with an unconfirmed identity.
        if (batch == null || !exact.readSnapshot().usable() || !batch.equals(exact.existingBatchIdentity())) {
            return null;
        }
        return new AE2StorageCellTarget(
                target.dimension(),
                target.position(),
                target.slot(),
                target.itemId(),
                batch.toString());
    }

    private static List<Destination> destinations(CosmicMiningHubBlockEntity hub) {
        // Hubs not on a server level get no destinations. Otherwise the grid is resolved from the
        // hub's position.
        if (!(hub.getLevel() instanceof ServerLevel level)) {
            return List.of();
        }
        AE2WirelessTargetResolver.Target target =
                AE2WirelessTargetResolver.resolveMachineNetwork(level, hub.getBlockPos());
        return target == null ? List.of() : destinations(target.grid());
    }

    static List<Destination> destinations(IGrid grid) {
        if (grid == null) {
            return List.of();
        }
        return destinations(grid, DysonExactNetworkTransfer.batchStorages(grid));
    }

    static List<Destination> destinations(
            IGrid grid, List<DysonExactNetworkTransfer.MountedStorage> batchStorages) {
        if (grid == null) {
            return List.of();
        }
        List<Destination> destinations = new ArrayList<>();
        // Keyed by object identity, so only the very MEStorage instances in the batch list match,
        // not merely equal ones.
        Map<MEStorage, Integer> priorities = new IdentityHashMap<>();
        for (DysonExactNetworkTransfer.MountedStorage storage : batchStorages) {
            priorities.put(storage.storage(), storage.priority());
        }
        // An identity set, so a drive reached through several nodes is scanned once. The add()
        // inside the condition both checks and records the drive.
        Set<IChestOrDrive> drives = Collections.newSetFromMap(new IdentityHashMap<>());
        for (IGridNode node : grid.getNodes()) {
            if (!node.isActive() || node.getGrid() != grid
                    || !(node.getOwner() instanceof IChestOrDrive drive)
                    || !(node.getOwner() instanceof BlockEntity owner)
                    || !drives.add(drive) || !drive.isPowered()
                    || !(owner.getLevel() instanceof ServerLevel level)) {
                continue;
            }
            if (owner.isRemoved()) {
                continue;
            }
            // getChunkNow does not load chunks. A missing chunk, or a different block entity at
            // the position, skips the drive.
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    owner.getBlockPos().getX() >> 4, owner.getBlockPos().getZ() >> 4);
            if (chunk == null || chunk.getBlockEntities().get(owner.getBlockPos()) != owner) {
                continue;
            }
            // Slot scanning is capped at 4096, whatever cell count the drive reports.
            int slots = Math.min(4096, drive.getCellCount());
            for (int slot = 0; slot < slots; slot++) {
                MEStorage storage = drive.getCellInventory(slot);
                Item item = drive.getCellItem(slot);
                if (storage == null || item == null) {
                    continue;
                }
                // Cells not in the batch list are skipped; cells that are in it take its priority.
                Integer priority = priorities.get(storage);
                if (priority == null) {
                    continue;
                }
                DysonStorageCellInventory exact = DysonBatchStorageAccess.exactInventory(storage);
                Destination destination = createDestination(
                        level.dimension().location().toString(),
                        owner.getBlockPos().asLong(),
                        slot,
                        BuiltInRegistries.ITEM.getKey(item).toString(),
                        storage,
                        exact,
                        priority);
                if (destination != null) {
                    destinations.add(destination);
                }
            }
        }
        // The sort gives options a stable order. The returned list is unmodifiable.
        destinations.sort(Comparator
                .comparing((Destination destination) -> destination.target().dimension())
                .thenComparingLong(destination -> destination.target().position())
                .thenComparingInt(destination -> destination.target().slot()));
        return List.copyOf(destinations);
    }

    /**
     * Returns null, which leaves the cell out, when an exact inventory exists but its snapshot is
     * unusable. The identity is the existing batch UUID, or empty when there is no exact inventory
     * or no batch yet.
     */
    static Destination createDestination(
            String dimension,
            long position,
            int slot,
            String itemId,
            MEStorage storage,
            DysonStorageCellInventory exact,
            int priority
    ) {
        String identity = "";
        if (exact != null) {
            if (!exact.readSnapshot().usable()) {
                return null;
            }
            UUID batch = exact.existingBatchIdentity();
            identity = batch == null ? "" : batch.toString();
        }
        AE2StorageCellTarget target =
                new AE2StorageCellTarget(dimension, position, slot, itemId, identity);
        return new Destination(target, storage, exact, priority);
    }

    /**
     * Matching uses full equality of the target, identity included. A null target gives null.
     */
    static Destination select(List<Destination> destinations, AE2StorageCellTarget target) {
        if (target == null) {
            return null;
        }
        return destinations.stream()
                .filter(destination -> destination.target().equals(target))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns true only when there is an exact cell, a non-null key, a positive amount, a key that
     * resolves to an id for the cell's kind, and a transfer that the batch access reports as
     * possible. The cell is wrapped together with its visible storage and priority.
     */
    static boolean acceptsExact(
            Destination destination, AEKey key, BigNumber amount, IActionSource source) {
        if (destination == null || destination.exact() == null || key == null
                || amount == null || amount.signum() <= 0) {
            return false;
        }
        boolean supported = DysonStorageKeyResolver.id(key, destination.exact().kind()) != null;
        return supported && DysonBatchStorageAccess.canTransfer(
                new DysonNetworkBatchSources.Cell(
                        destination.exact(), destination.visible(), destination.priority()),
                key,
                CraftingQuantity.from(amount),
                false,
                source);
    }

    /**
     * visible is the drive's MEStorage for the slot. When exact is null, bind returns the target
     * unchanged and acceptsExact returns false.
     */
    record Destination(
            AE2StorageCellTarget target,
            MEStorage visible,
            DysonStorageCellInventory exact,
            int priority
    ) {
    }
}
