/*
 * Builds a point-in-time view of the item storage mounted on an AE2 grid, for batch planning.
 * mounts() reads the grid's mounted inventories through a mixin accessor and skips any storage
 * whose identity was already seen, where a DriveWatcher's identity is its cell. snapshot() then
 * walks those mounts. Dyson item cells report their exact ledger entries, each confirmed by a
 * one-unit simulated extraction. Plain storages report what a simulated extraction of each
 * positive item stack would yield. Mount.permits later re-checks one planned amount against one
 * mount before it is used.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.storage.DriveWatcher;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchSourceAllocator;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.mixin.ae2.NetworkStorageMountsAccessor;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Snapshot of item storage mounted in an AE2 network. */
final class DysonNetworkBatchSources {
    private DysonNetworkBatchSources() {}

    /**
     * Both maps are LinkedHashMaps, so keys and each key's source list keep the order mounts()
     * returned, which is the iteration order of the mounted-inventory map.
     */
    static Snapshot snapshot(IGrid grid, IActionSource action) {
        Map<AEItemKey, CraftingQuantity> available = new LinkedHashMap<>();
        Map<AEItemKey, List<BatchSourceAllocator.Source<AEItemKey, Mount>>> sources =
                new LinkedHashMap<>();
        List<Cell> cells = new ArrayList<>();
        for (Mount mount : mounts(grid)) {
            // Only item-kind Dyson cells are listed in the snapshot's cells; other kinds are left
            // out of both cells and amounts.
            if (mount.cell() != null && mount.cell().kind() == DysonStorageCellInventory.Kind.ITEM) {
                cells.add(new Cell(mount.cell(), mount.storage(), mount.priority()));
            }
            if (mount.cell() != null) {
                // Non-item Dyson cells are skipped entirely rather than falling through to the
                // generic stack scan below.
                if (mount.cell().kind() != DysonStorageCellInventory.Kind.ITEM) {
                    continue;
                }
                for (DysonStorageCellInventory.ExactEntry entry : mount.cell().exactEntries()) {
                    // The one-unit probe only proves the key can leave through this mount's
                    // network view; the recorded amount is the cell's exact ledger amount, which
                    // may be larger than any long.
                    AEItemKey key = BatchItemIdentity.resolve(entry.id());
                    if (!BatchItemIdentity.supported(key)
                            || mount.storage().extract(key, 1L, Actionable.SIMULATE, action) != 1L) {
                        continue;
                    }
                    add(
                            available,
                            sources,
                            key,
                            mount,
                            CraftingQuantity.from(entry.amount().displayNumber()));
                }
                // Skips the generic scan so a Dyson item cell is not counted a second time through
                // getAvailableStacks.
                continue;
            }
            // Plain storage path: each positive item stack that BatchItemIdentity supports is
            // considered.
            for (Object2LongMap.Entry<AEKey> entry : mount.storage().getAvailableStacks()) {
                if (!(entry.getKey() instanceof AEItemKey key)
                        || !BatchItemIdentity.supported(key)
                        || entry.getLongValue() <= 0L) {
                    continue;
                }
                // Records what the storage would actually hand over, not what it lists; a storage
                // listing 64 but yielding 32 contributes 32, and one yielding 0 contributes
                // nothing.
                long readable = mount.storage()
                        .extract(key, entry.getLongValue(), Actionable.SIMULATE, action);
                if (readable > 0L) {
                    add(available, sources, key, mount, CraftingQuantity.of(readable));
                }
            }
        }
        return new Snapshot(available, sources, cells);
    }

    /**
     * Sums the key's total and appends one source per mount; 100 in one mount and 50 in another
     * give a total of 150 with sources [100, 50].
     */
    private static void add(Map<AEItemKey, CraftingQuantity> available,
            Map<AEItemKey, List<BatchSourceAllocator.Source<AEItemKey, Mount>>> sources,
            AEItemKey key, Mount mount, CraftingQuantity amount) {
        available.merge(key, amount, CraftingQuantity::add);
        sources.computeIfAbsent(key, ignored -> new ArrayList<>())
                .add(new BatchSourceAllocator.Source<>(key, mount, amount));
    }

    /**
     * Throws when the grid's inventory is not the mixin-backed network storage, because the mount
     * list can only be read through that accessor.
     */
    static List<Mount> mounts(IGrid grid) {
        MEStorage storage = grid.getStorageService().getInventory();
        if (!(storage instanceof NetworkStorageMountsAccessor access)) {
            throw new IllegalStateException(
                    "AE2 network does not expose mounted storage");
        }
        List<Mount> mounts = new ArrayList<>();
        // Identity comparison, not equals: a cell reached through two watchers or mounts is kept
        // once, with the priority of its first occurrence.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        access.dyson$getMountedInventory()
                .forEach((priority, storages) -> {
                    for (MEStorage mounted : storages) {
                        Object identity = mounted instanceof DriveWatcher watcher
                                ? watcher.getCell()
                                : mounted;
                        if (!seen.add(identity)) {
                            continue;
                        }
                        // cell stays null for every storage except a Dyson cell inventory, and the
                        // rest of the class treats null as plain storage.
                        DysonStorageCellInventory cell =
                                identity instanceof DysonStorageCellInventory exact
                                        ? exact
                                        : null;
                        mounts.add(
                                new Mount(mounted, cell, priority));
                    }
                });
        return mounts;
    }

    /**
     * Per-key totals, the mounts able to supply each key, and the Dyson cells seen. Sources may be
     * given through their {@link Source} view; every source is a mount, so they are kept as mounts.
     */
    static final class Snapshot {
        private final Map<AEItemKey, CraftingQuantity> available;
        private final Map<AEItemKey, List<BatchSourceAllocator.Source<AEItemKey, Mount>>> sources;
        private final List<Cell> cells;

        /**
         * Accepts sources keyed by any Source token and casts each token to Mount; Source is
         * sealed to Mount, so the cast holds. The rebuilt lists are unmodifiable and cells is
         * copied, while available is stored as given.
         */
        Snapshot(Map<AEItemKey, CraftingQuantity> available,
                Map<AEItemKey, ? extends List<? extends BatchSourceAllocator.Source<AEItemKey, ? extends Source>>> sources,
                List<Cell> cells) {
            this.available = available;
            Map<AEItemKey, List<BatchSourceAllocator.Source<AEItemKey, Mount>>> mounts = new LinkedHashMap<>();
            sources.forEach((key, entries) -> mounts.put(key, entries.stream()
                    .map(entry -> new BatchSourceAllocator.Source<>(entry.key(), (Mount) entry.token(), entry.amount()))
                    .toList()));
            this.sources = mounts;
            this.cells = List.copyOf(cells);
        }

        Map<AEItemKey, CraftingQuantity> available() {
            return available;
        }

        Map<AEItemKey, List<BatchSourceAllocator.Source<AEItemKey, Mount>>> sources() {
            return sources;
        }

        List<Cell> cells() {
            return cells;
        }
    }

    /** Where a snapshot amount comes from: a Dyson cell (null for plain storage) and its mounted view. */
    sealed interface Source permits Mount {
        DysonStorageCellInventory cell();

        MEStorage network();
    }

    /** A Dyson cell as a grid mounts it: its exact inventory, the view the network sees, and the priority. */
    record Cell(DysonStorageCellInventory inventory, MEStorage visible, int priority) {
        /** "dyson-cell/<identity>", or empty while the cell has no batch identity. */
        String locator() {
            // Reads only an identity that already exists and never asks the cell to create one.
            UUID identity = inventory.existingBatchIdentity();
            return identity == null ? "" : "dyson-cell/" + identity;
        }
    }

    /** A snapshotted storage mount. */
    record Mount(MEStorage storage, DysonStorageCellInventory cell, int priority) implements Source {
        @Override
        public MEStorage network() {
            return storage;
        }

        /**
         * Plain storage has no locator; for a cell, create is passed on to batchIdentity, and a
         * null identity also yields an empty locator.
         */
        String locator(boolean create) {
            if (cell == null) {
                return "";
            }
            UUID identity = cell.batchIdentity(create);
            return identity == null ? "" : "dyson-cell/" + identity;
        }

        /**
         * Checks whether this mount can take (debit) or give back the whole amount for key, all by
         * simulation; any shortfall gives false.
         */
        boolean permits(AEItemKey key, CraftingQuantity amount, boolean debit, IActionSource action) {
            if (cell == null) {
                // The amount must fit an exact long; anything that does not fit maps to 0 and is
                // refused, as is zero itself. Otherwise a simulated extraction must return exactly
                // that many.
                long finite = amount.toFluxValue().getExactEnergyLong().orElse(0L);
                return finite > 0L
                        && storage.extract(key, finite, Actionable.SIMULATE, action) == finite;
            }
            if (cell.kind() != DysonStorageCellInventory.Kind.ITEM) {
                return false;
            }
            // A one-unit probe through the network view, extraction for a debit and insertion
            // otherwise, confirms the grid path accepts the key before the cell's exact ledger is
            // asked.
            long probe = debit
                    ? storage.extract(key, 1L, Actionable.SIMULATE, action)
                    : storage.insert(key, 1L, Actionable.SIMULATE, action);
            if (probe != 1L) {
                return false;
            }
            DysonStorageAmount quantity = DysonStorageAmount.fromLedger(amount.toFluxValue());
            ResourceLocation id = BatchItemIdentity.token(key);
            DysonStorageAmount accepted = debit
                    ? cell.extractExact(id, quantity, true)
                    : cell.insertExact(id, quantity, true);
            // Partial acceptance counts as refusal: the simulated ledger move must equal the
            // requested quantity exactly.
            return accepted.compareTo(quantity) == 0;
        }
    }
}
