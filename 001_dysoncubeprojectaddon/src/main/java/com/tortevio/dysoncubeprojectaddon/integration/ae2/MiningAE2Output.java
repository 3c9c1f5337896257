/*
 * Moves resources captured from the mining hub into AE2 storage on the hub's export grid, and
 * lists the storage cells a player can target. The cell scan walks active, powered, live drives
 * and chests on that grid, keeps each writable cell as a Target, and caches the result for up to
 * 20 ticks for the listing and binding calls. push rescans without the cache, orders targets by
 * mount priority and feeds each captured entry through its rule. Entries go first into matching
 * cells, and only for untargeted rules does whatever is left go into the whole network through a
 * powered insert. bind stamps a random token into an unbound cell so its id stays stable
 * afterwards.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.implementations.tiles.IChestOrDrive;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.me.storage.MEInventoryHandler;
import appeng.tile.AEBaseInvTile;
import appeng.tile.storage.TileDrive;
import appeng.util.IterationCounter;
import appeng.util.Platform;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStack;
import appeng.util.item.AEItemStackType;

import com.tortevio.dysoncubeprojectaddon.mining.MiningAE2Rules;
import com.tortevio.dysoncubeprojectaddon.mining.MiningAE2Source;
import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import cpw.mods.fml.common.registry.GameRegistry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

final class MiningAE2Output {
    /**
     * NBT key on the cell stack holding the binding token; an empty or missing value means the
     * cell is unbound.
     */
    private static final String BINDING = "DysonMiningExportCell";
    /**
     * Upper bound, 2^40, on a single powered offer, so the amount always fits a long before
     * longValueExact.
     */
    private static final BigInteger MAX_POWERED_OFFER = BigInteger.valueOf(1L << 40);

    private final AE2MiningHubTile hub;
    private final MachineSource machine;
    /**
     * Preview tokens for unbound cells, held weakly per stack, so an unbound cell keeps the same
     * "new-" id across scans while its stack is still referenced.
     */
    private final WeakHashMap<ItemStack, String> observed = new WeakHashMap<>();
    private IGrid cachedGrid;
    /**
     * Long.MIN_VALUE marks the cache as stale regardless of the world time.
     */
    private long cachedTick = Long.MIN_VALUE;
    private List<Target> cachedTargets = Collections.emptyList();

    MiningAE2Output(AE2MiningHubTile hub) {
        this.hub = hub;
        this.machine = new MachineSource(hub);
    }

    void invalidateTargets() {
        cachedTick = Long.MIN_VALUE;
    }

    /**
     * Builds the NBT view of every cached target; an absent export grid gives an empty list.
     */
    NBTTagList targets(boolean rescan) {
        NBTTagList targets = new NBTTagList();
        IGrid grid = hub.exportGrid();
        if (grid == null) return targets;
        for (Target target : targets(grid, rescan)) targets.func_74742_a(target.view());
        return targets;
    }

    /**
     * Matches the carrier id shown to the player (its viewId) and the channel kind, where 2 means
     * fluids and anything else means items. An unbound match is given a fresh token and its tile
     * marked dirty. The returned id is recomputed after stamping, so it already contains the
     * token, while the "new-" preview id stops matching from then on. Returns null if the grid or
     * target is gone.
     */
    String bind(int channels, String carrier) {
        IGrid grid = hub.exportGrid();
        if (grid == null) return null;
        int required = channels == 2 ? 2 : 1;
        for (Target target : targets(grid, true)) {
            if (!target.viewId().equals(carrier) || target.channels() != required) continue;
            if (target.identity().isEmpty()) {
                ItemStack stack = target.carrier;
                if (stack.func_77978_p() == null) stack.func_77982_d(new NBTTagCompound());
                stack.func_77978_p().func_74778_a(BINDING, UUID.randomUUID().toString());
                target.tile.func_70296_d();
            }
            return target.id();
        }
        return null;
    }

    /**
     * Rescans when asked, when the grid object changed, when the cache was invalidated, or once 20
     * or more ticks have passed, e.g. cached at 100 and now 120.
     */
    private List<Target> targets(IGrid grid, boolean rescan) {
        long now = hub.func_145831_w().func_82737_E();
        if (rescan || cachedGrid != grid || cachedTick == Long.MIN_VALUE || now - cachedTick >= 20L) {
            cachedTargets = collect(grid);
            cachedTick = now;
            cachedGrid = grid;
        }
        return cachedTargets;
    }

    /**
     * The identity set keeps a tile with several grid nodes from being listed twice.
     */
    private List<Target> collect(IGrid grid) {
        List<Target> result = new ArrayList<>();
        Set<AEBaseInvTile> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (IGridNode node : grid.getNodes()) {
            Object machine = node.getMachine();
            // Nodes whose grid differs from the scanned one are skipped.
            if (!node.isActive() || node.getGrid() != grid || !(machine instanceof IChestOrDrive)
                    || !(machine instanceof AEBaseInvTile)) continue;
            IChestOrDrive mounts = (IChestOrDrive) machine;
            AEBaseInvTile tile = (AEBaseInvTile) machine;
            if (!seen.add(tile) || !HubOwnershipSavedData.isLive(tile) || !mounts.isPowered()) continue;
            IInventory inventory = tile.getInternalInventory();
            List<IMEInventoryHandler> items = mounts.getCellArray(AEItemStackType.ITEM_STACK_TYPE);
            List<IMEInventoryHandler> fluids = mounts.getCellArray(AEFluidStackType.FLUID_STACK_TYPE);
            if (tile instanceof TileDrive) {
                TileDrive drive = (TileDrive) tile;
                // Caps the slot loop by both the drive's cell count and its inventory size so
                // neither index runs past the other.
                int live = Math.min(drive.getCellCount(), inventory.func_70302_i_());
                for (int physical = 0; physical < live; physical++) {
                    MEInventoryHandler mount = drive.getCellInvBySlot(physical);
                    if (mount == null) continue;
                    // Keeps only mounts the drive currently reports in its item or fluid cell
                    // arrays.
                    if (items.contains(mount) || fluids.contains(mount)) {
                        add(result, tile, node, physical, physical, inventory.func_70301_a(physical), mount);
                    }
                }
            } else if ("appeng.tile.storage.TileChest".equals(tile.getClass().getName()) && inventory.func_70302_i_() > 1) {
                if (!items.isEmpty()) add(result, tile, node, 1, 0, inventory.func_70301_a(1), items.get(0));
                if (!fluids.isEmpty()) add(result, tile, node, 1, 0, inventory.func_70301_a(1), fluids.get(0));
            }
        }
        // Sorts by dimension, then x, y, z, then exposed slot, so the listing order does not
        // depend on node iteration.
        result.sort(Comparator.comparingInt((Target t) -> t.tile.func_145831_w().field_73011_w.field_76574_g)
                .thenComparingInt(t -> t.tile.field_145851_c)
                .thenComparingInt(t -> t.tile.field_145848_d)
                .thenComparingInt(t -> t.tile.field_145849_e)
                .thenComparingInt(t -> t.slot));
        return result;
    }

    private void add(List<Target> result, AEBaseInvTile tile, IGridNode node, int physical, int virtual, ItemStack stack,
            IMEInventoryHandler<?> mount) {
        // Skips empty slots, missing handlers and read-only cells, as well as items without a
        // registry name.
        if (stack == null || mount == null || !mount.getAccess().hasPermission(AccessRestriction.WRITE)) return;
        GameRegistry.UniqueIdentifier id = GameRegistry.findUniqueIdentifierFor(stack.func_77973_b());
        if (id == null) return;
        String preview = observed.computeIfAbsent(stack, ignored -> UUID.randomUUID().toString());
        // The item key is registry name plus damage value, e.g. "modid:cell@0".
        result.add(new Target(tile, node, physical, virtual, id + "@" + stack.func_77960_j(), stack, mount, preview));
    }

    /**
     * Does nothing unless at least one rule in channels 0 to 2 is enabled.
     */
    void push() {
        MiningAE2Rules rules = hub.meExports();
        boolean enabled = false;
        for (int channel = 0; channel < 3; channel++) {
            if (rules.rules(channel).values().stream().anyMatch(rule -> rule.enabled)) {
                enabled = true;
                break;
            }
        }
        if (!enabled) return;
        IGrid grid = hub.exportGrid();
        if (grid == null) return;
        IStorageGrid storageGrid = grid.getCache(IStorageGrid.class);
        IEnergyGrid energyGrid = grid.getCache(IEnergyGrid.class);
        if (storageGrid == null || energyGrid == null) return;
        // Scans directly rather than through the cache, so exports always see the current drives.
        List<Target> targets = collect(grid);
        // List.sort is stable, so targets with equal priority keep their position order.
        targets.sort(Comparator.comparingInt((Target target) -> target.mount.getPriority()).reversed());
        for (MiningAE2Source entry : MiningAE2Source.capture(hub)) {
            MiningAE2Rules.Rule rule = rules.rules(entry.kind).get(entry.id);
            // Skips entries with no rule or nothing left to export under it.
            if (rule == null || rule.remaining(entry.available).signum() <= 0) continue;
            if (entry.kind == MiningAE2Rules.FLUID) pushEntry(entry, rule, AEFluidStack.create(entry.fluid),
                    AEFluidStackType.FLUID_STACK_TYPE, energyGrid, storageGrid, targets);
            else pushEntry(entry, rule, AEItemStack.create(entry.item), AEItemStackType.ITEM_STACK_TYPE,
                    energyGrid, storageGrid, targets);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private <T extends IAEStack<T>> void pushEntry(MiningAE2Source entry, MiningAE2Rules.Rule rule, T probe,
            IAEStackType<T> type, IEnergyGrid energyGrid, IStorageGrid storageGrid, List<Target> targets) {
        if (probe == null) return;
        BigInteger available = entry.available;
        // A non-empty rule target pins the export to the one cell with that exact id.
        boolean exact = !rule.target().isEmpty();
        for (Target target : targets) {
            // Each target is rechecked against the current grid, since it may have been removed or
            // swapped since the scan.
            if (target.mount.getStackType() != type || !target.live(hub.exportGrid())
                    || exact && !rule.target().equals(target.id())) continue;
            IMEInventoryHandler<T> mount = (IMEInventoryHandler<T>) target.mount;
            if (!mount.canAccept(probe)) continue;
            BigInteger moved = BigInteger.ZERO;
            // Cells of this mod's own type are filled through DysonCellInventory. A simulated
            // deposit of the whole request must succeed first, then each offer from entry.transfer
            // is deposited fully or counted as zero.
            if (target.carrier.func_77973_b() instanceof DysonCellItem) {
                DysonCellInventory<T> cell = new DysonCellInventory<>(target.carrier,
                        (DysonCellItem) target.carrier.func_77973_b(), (IChestOrDrive) target.tile, type);
                BigInteger request = rule.remaining(available);
                if (request.signum() > 0 && cell.deposit(probe, request, Actionable.SIMULATE)) {
                    int fetch = IterationCounter.fetchNewId();
                    // The mount is measured before and after, and the difference is posted to the
                    // storage grid so network monitors see what the direct cell write changed.
                    long before = size(mount.getAvailableItem(probe, fetch));
                    moved = entry.transfer(rule, request, offer -> cell.deposit(probe, offer, Actionable.MODULATE)
                            ? offer : BigInteger.ZERO);
                    if (moved.signum() > 0) {
                        post(storageGrid, type, probe, size(mount.getAvailableItem(probe,
                                IterationCounter.fetchNewId())) - before);
                    }
                }
            } else if (exact) {
                // Other cells are filled only when targeted exactly, using a powered insert into
                // that mount. The change is posted only for drives.
                int fetch = IterationCounter.fetchNewId();
                long before = size(mount.getAvailableItem(probe, fetch));
                moved = powered(entry, rule, available, probe, energyGrid, mount);
                if (moved.signum() > 0 && target.tile instanceof TileDrive) {
                    post(storageGrid, type, probe, size(mount.getAvailableItem(probe,
                            IterationCounter.fetchNewId())) - before);
                }
            }
            if (moved.signum() > 0) {
                hub.func_70296_d();
                available = available.subtract(moved);
            }
            // An exact rule stops after its one matching cell whether or not anything moved. Other
            // rules stop as soon as nothing remains.
            if (exact || rule.remaining(available).signum() <= 0) return;
        }
        // Only rules without a target fall back to the whole network, and only with the amount
        // still available after the cell deposits.
        if (exact) return;
        IMEInventory<T> network = storageGrid.getMEMonitor(type);
        if (network != null && powered(entry, rule, available, probe, energyGrid, network).signum() > 0) {
            hub.func_70296_d();
        }
    }

    /**
     * Returns the amount actually moved, going through entry.transfer so the entry and rule
     * account for it.
     */
    private <T extends IAEStack<T>> BigInteger powered(MiningAE2Source entry, MiningAE2Rules.Rule rule,
            BigInteger available, T probe, IEnergyGrid energyGrid, IMEInventory<T> network) {
        // The remaining amount is capped at 2^40, e.g. 5·10^12 remaining gives a limit of
        // 1099511627776.
        long limit = rule.remaining(available).min(MAX_POWERED_OFFER).longValueExact();
        if (limit <= 0L) return BigInteger.ZERO;
        // The simulation gives the advertised amount, and only that amount is offered to
        // entry.transfer. Each offer is then inserted for real with energy.
        long advertised = inserted(limit, probe, Platform.poweredInsert(energyGrid, network,
                probe.copy().setStackSize(limit), machine, Actionable.SIMULATE));
        if (advertised <= 0L) return BigInteger.ZERO;
        return entry.transfer(rule, BigInteger.valueOf(advertised), offer -> {
            long amount = offer.longValueExact();
            return BigInteger.valueOf(inserted(amount, probe,
                    Platform.poweredInsert(energyGrid, network, probe.copy().setStackSize(amount),
                            machine, Actionable.MODULATE)));
        });
    }

    /**
     * Converts an insert remainder into the amount taken, e.g. 64 offered with 10 left gives 54. A
     * null remainder means everything was taken.
     */
    private static <T extends IAEStack<T>> long inserted(long offered, T probe, T remainder) {
        long left = size(remainder);
        // A negative remainder, one larger than the offer, or one of another type breaks the
        // accounting, so it throws instead of returning a count.
        if (left < 0L || left > offered || remainder != null && !remainder.isSameType(probe)) {
            throw new IllegalStateException("Invalid ME export remainder");
        }
        return offered - left;
    }

    /**
     * A zero delta posts nothing. A negative delta is posted as a removal.
     */
    private <T extends IAEStack<T>> void post(IStorageGrid storage, IAEStackType<T> type, T probe, long delta) {
        if (delta != 0L) storage.postAlterationOfStoredItems(type,
                Collections.singletonList(probe.copy().setStackSize(delta)), machine);
    }

    private static long size(IAEStack<?> stack) {
        return stack == null ? 0L : stack.getStackSize();
    }

    /**
     * One writable cell handler in a drive or chest, captured at scan time.
     */
    private static final class Target {
        final AEBaseInvTile tile;
        final IGridNode node;
        /**
         * physical indexes the tile's inventory, while slot is the position shown in ids and views
         * (0 for a chest cell held in inventory slot 1).
         */
        final int physical, slot;
        final String item;
        final ItemStack carrier;
        final IMEInventoryHandler<?> mount;
        final String preview;

        Target(AEBaseInvTile tile, IGridNode node, int physical, int slot, String item, ItemStack stack,
                IMEInventoryHandler<?> mount, String preview) {
            this.tile = tile;
            this.node = node;
            this.physical = physical;
            this.slot = slot;
            this.item = item;
            this.carrier = stack;
            this.mount = mount;
            this.preview = preview;
        }

        /**
         * Reads the binding token, or gives "" when the stack has no NBT.
         */
        String identity() {
            return carrier.func_77942_o() ? carrier.func_77978_p().func_74779_i(BINDING) : "";
        }

        int channels() {
            return mount.getStackType() == AEFluidStackType.FLUID_STACK_TYPE ? 2 : 1;
        }

        /**
         * Confirms the inventory slot still holds the very same stack object, so a cell swapped
         * since the scan is not written to.
         */
        boolean live(IGrid grid) {
            return grid != null && node.isActive() && node.getGrid() == grid && HubOwnershipSavedData.isLive(tile)
                    && tile.getInternalInventory().func_70301_a(physical) == carrier;
        }

        /**
         * Format is dimension/x/y/z/slot/item/channels/token, and the token part is empty while
         * unbound.
         */
        String id() {
            return tile.func_145831_w().field_73011_w.field_76574_g + "/" + tile.field_145851_c + "/"
                    + tile.field_145848_d + "/" + tile.field_145849_e + "/" + slot + "/" + item
                    + "/" + channels() + "/" + identity();
        }

        String viewId() {
            String id = id();
            // An unbound cell's id already ends in "/", so the preview is appended as
            // "/new-<token>".
            return identity().isEmpty() ? id + "new-" + preview : id;
        }

        NBTTagCompound view() {
            NBTTagCompound tag = new NBTTagCompound();
            int dimensionId = tile.func_145831_w().field_73011_w.field_76574_g;
            String dimension = dimensionId == 0 ? "minecraft:overworld"
                    : dimensionId == -1 ? "minecraft:the_nether"
                    : dimensionId == 1 ? "minecraft:the_end" : Integer.toString(dimensionId);
            tag.func_74768_a("dimension", dimensionId);
            tag.func_74778_a("dimensionName", dimension);
            tag.func_74768_a("x", tile.field_145851_c);
            tag.func_74768_a("y", tile.field_145848_d);
            tag.func_74768_a("z", tile.field_145849_e);
            tag.func_74768_a("slot", slot);
            tag.func_74768_a("channels", channels());
            tag.func_74778_a("id", viewId());
            // The icon is a copy with its NBT cleared, so the view never carries the binding token
            // or other cell data.
            ItemStack icon = carrier.func_77946_l();
            icon.func_77982_d(null);
            tag.func_74782_a("icon", icon.func_77955_b(new NBTTagCompound()));
            return tag;
        }
    }
}
