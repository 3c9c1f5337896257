/*
 * Moves output from a cosmic mining hub into an AE2 grid according to the hub's export rules. push
 * resolves the target grid and lists every drive cell slot as a Destination, ordered by drive
 * priority. It then runs pushKind for mined items, fluids and each connected processing hub's
 * products. For each rule, lightning tiers go through pushLightning, and rules bound to a cell go
 * only to that cell. Unbound rules fill exact Dyson cells first and insert the rest into the
 * network. Exact cells take BigNumber transfers between beginBatch and endBatch, other storage
 * takes long-sized powered inserts, and options and bind expose the same destination list for
 * choosing and tagging a cell.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageHelper;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.storage.DriveBlockEntity;

import com.tortevio.dysoncubeprojectaddon.integration.ae2lt.LightningCapability;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningFluidOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningItemOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightning;
import com.mojang.logging.LogUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

final class MiningHubAE2Output {
    /**
     * Tag key on the cell item stack that holds a random UUID, which bind writes and destinations
     * reads back as the cell identity.
     */
    private static final String CELL_ID = "dysonOutputCellId";

    private MiningHubAE2Output() {
    }

    static void push(CosmicMiningHubBlockEntity hub) {
        OreProcessingExportSettings settings = hub.getAE2ExportSettings();
        if (!settings.hasEnabledRules() || !hub.isActiveHub()) {
            return;
        }
        AE2WirelessTargetResolver.Target target = target(hub);
        if (!AE2WirelessTargetResolver.usable(target)) {
            return;
        }
        IGrid grid = target.grid();
        MEStorage network = grid.getStorageService().getInventory();
        if (network == null) {
            return;
        }
        // The list is built once per push and shared by every kind and every processing hub.
        List<Destination> destinations = destinations(grid);
        IActionSource source = DysonTransferActionSource.wrap(IActionSource.ofMachine(target::node));
        // Each exact cell inventory appears once here, so it gets exactly one beginBatch and one
        // endBatch even if several destinations resolve to it.
        List<DysonStorageCellInventory> cells = destinations.stream()
                .map(Destination::exact)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        cells.forEach(DysonStorageCellInventory::beginBatch);
        boolean changed = false;
        try {
            changed |= pushKind(hub, settings, OreProcessingExportSettings.Kind.MINED_ITEM,
                    hub.getAbsoluteMiningInventory(), grid, network, destinations, source);
            changed |= pushKind(hub, settings, OreProcessingExportSettings.Kind.FLUID,
                    hub.getAbsoluteMiningInventory(), grid, network, destinations, source);
            // A processing hub is marked only when its own product push moved something.
            for (OreProcessingHubBlockEntity processor : hub.getConnectedProcessingHubs()) {
                if (pushKind(hub, settings, OreProcessingExportSettings.Kind.PROCESSED_ITEM,
                        processor.getProductInventory(), grid, network, destinations, source)) {
                    processor.markExternalOutputChanged();
                    changed = true;
                }
            }
        } catch (RuntimeException failure) {
            hub.getConnectedProcessingHubs().forEach(OreProcessingHubBlockEntity::markExternalOutputChanged);
            hub.markExternalOutputChanged();
            grid.getStorageService().invalidateCache();
            throw failure;
        } finally {
            // Every cell's endBatch runs even if an earlier one throws. The first failure is kept
            // and later ones are suppressed onto it, skipping the same instance because
            // self-suppression is not allowed.
            RuntimeException finalizationFailure = null;
            for (DysonStorageCellInventory cell : cells) {
                try {
                    cell.endBatch();
                } catch (RuntimeException failure) {
                    if (finalizationFailure == null) {
                        finalizationFailure = failure;
                    } else if (finalizationFailure != failure) {
                        finalizationFailure.addSuppressed(failure);
                    }
                }
            }
            if (changed || finalizationFailure != null) {
                hub.markExternalOutputChanged();
                grid.getStorageService().invalidateCache();
            }
            // When the try block also threw, this exception replaces that one, as Java does for a
            // throw in finally.
            if (finalizationFailure != null) throw finalizationFailure;
        }
    }

    private static boolean pushKind(
            CosmicMiningHubBlockEntity hub,
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            AbsoluteMiningInventory ledger,
            IGrid grid,
            MEStorage network,
            List<Destination> destinations,
            IActionSource source
    ) {
        // Only FLUID uses the fluid ledger and fluid registry. MINED_ITEM and PROCESSED_ITEM both
        // count as items.
        boolean item = kind != OreProcessingExportSettings.Kind.FLUID;
        boolean changed = false;
        for (Map.Entry<ResourceLocation, OreProcessingExportSettings.Rule> entry
                : settings.rules(kind).entrySet()) {
            if (!entry.getValue().enabled()) continue;
            ResourceLocation id = entry.getKey();
            // Tier ids are checked only for mined items. A rule whose id names a tier is handled
            // entirely by pushLightning and never reaches the item path.
            PlanetaryLightning.Tier tier = kind == OreProcessingExportSettings.Kind.MINED_ITEM
                    ? PlanetaryLightning.Tier.byId(id) : null;
            if (tier != null) {
                changed |= pushLightning(hub, settings, grid, network, destinations, source, tier,
                        entry.getValue().cellTarget());
                continue;
            }
            AEKey key = key(id, item);
            // An id with no matching item or fluid is skipped silently.
            if (key == null) continue;
            AE2StorageCellTarget bound = entry.getValue().cellTarget();
            if (bound != null) {
                // A bound rule needs a cell identity. A target without one never matches, so the
                // rule moves nothing until bind has tagged the cell, or while the cell is absent
                // or its drive unpowered.
                Destination destination = destinations.stream()
                        .filter(candidate -> candidate.target().equals(bound)
                                && !bound.identity().isEmpty())
                        .findFirst().orElse(null);
                if (destination == null) continue;
                // A Dyson cell takes the exact BigNumber path. Any other cell takes the long path
                // through its own visible storage, not through the whole network.
                if (destination.exact() != null) {
                    changed |= pushExact(settings, kind, ledger, id, destination.exact());
                } else {
                    changed |= pushFinite(settings, kind, ledger, id, key, grid, destination.visible(), source);
                }
                continue;
            }
            // Unbound rules fill exact cells in priority order and stop as soon as the ledger
            // balance is zero. Whatever remains is then offered to the network as a whole.
            for (Destination destination : destinations) {
                if (destination.exact() == null) continue;
                if (balance(ledger, id, item).signum() <= 0) break;
                changed |= pushExact(settings, kind, ledger, id, destination.exact());
            }
            changed |= pushFinite(settings, kind, ledger, id, key, grid, network, source);
        }
        return changed;
    }

    private static boolean pushLightning(
            CosmicMiningHubBlockEntity hub,
            OreProcessingExportSettings settings,
            IGrid grid,
            MEStorage network,
            List<Destination> destinations,
            IActionSource source,
            PlanetaryLightning.Tier tier,
            AE2StorageCellTarget bound
    ) {
        AEKey key = LightningKeys.get(tier);
        if (key == null) return false;
        // Binding works as in pushKind: no binding means the whole network, and a bound target
        // needs a non-empty identity and a present destination.
        MEStorage destination = bound == null ? network : destinations.stream()
                .filter(candidate -> !bound.identity().isEmpty()
                        && candidate.target().equals(bound))
                .map(Destination::visible)
                .findFirst()
                .orElse(null);
        if (destination == null) return false;
        PlanetaryLightning lightning = hub.lightningInventory();
        // The stored amount is turned into a long, and the settings decide how much of it this
        // rule offers.
        long available = MiningPortMEStorage.quote(lightning.stored(tier));
        long offered = settings.quote(tier.id(), OreProcessingExportSettings.Kind.MINED_ITEM, available);
        // export receives one callback for both phases. A simulation does a plain SIMULATE insert,
        // and the real move does a powered insert that draws on the grid's energy service.
        long moved = lightning.export(tier, offered, (amount, simulate) -> simulate
                ? destination.insert(key, amount, Actionable.SIMULATE, source)
                : StorageHelper.poweredInsert(grid.getEnergyService(), destination, key, amount, source));
        settings.recordTransferred(tier.id(), OreProcessingExportSettings.Kind.MINED_ITEM, moved);
        return moved > 0L;
    }

    /**
     * The nested holder defers the reflective lookup until get first reads Native.KEYS, which only
     * happens while LightningCapability reports availability.
     */
    private static final class LightningKeys {
        private static final class Native {
            static final Map<PlanetaryLightning.Tier, AEKey> KEYS = load();

            private static Map<PlanetaryLightning.Tier, AEKey> load() {
                EnumMap<PlanetaryLightning.Tier, AEKey> keys = new EnumMap<>(PlanetaryLightning.Tier.class);
                try {
                    Class<?> nativeKey = Class.forName("com.moakiee.ae2lt.me.key.LightningKey");
                    for (PlanetaryLightning.Tier tier : PlanetaryLightning.Tier.values()) {
                        // A tier is kept only when the field of the same name holds an AEKey whose
                        // id equals the tier id. Otherwise the tier has no key and get returns
                        // null, so pushLightning moves nothing.
                        if (nativeKey.getField(tier.name()).get(null) instanceof AEKey key
                                && tier.id().equals(key.getId())) {
                            keys.put(tier, key);
                        }
                    }
                } catch (ReflectiveOperationException | LinkageError failure) {
                    LogUtils.getLogger().warn("Cannot resolve Forge AE2 Lightning Tech keys", failure);
                }
                return Map.copyOf(keys);
            }
        }

        static AEKey get(PlanetaryLightning.Tier tier) {
            return LightningCapability.available() ? Native.KEYS.get(tier) : null;
        }
    }

    private static boolean pushExact(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            AbsoluteMiningInventory ledger,
            ResourceLocation id,
            DysonStorageCellInventory destination
    ) {
        boolean item = kind != OreProcessingExportSettings.Kind.FLUID;
        // The request comes from the settings' exact quote against the full BigNumber balance, so
        // it is not limited to the long range.
        BigNumber request = settings.quoteExact(id, kind, balance(ledger, id, item));
        if (request.signum() <= 0) return false;
        DysonStorageAmount moved = DysonExactNetworkTransfer.transferLedgerEntry(
                ledger, item, destination, id, request);
        // A zero transfer records nothing and reports no change.
        if (moved.isZero()) return false;
        settings.recordTransferredExact(id, kind, moved.exactNumber());
        return true;
    }

    private static boolean pushFinite(
            OreProcessingExportSettings settings,
            OreProcessingExportSettings.Kind kind,
            AbsoluteMiningInventory ledger,
            ResourceLocation id,
            AEKey key,
            IGrid grid,
            MEStorage destination,
            IActionSource source
    ) {
        boolean item = kind != OreProcessingExportSettings.Kind.FLUID;
        // The ledger balance is turned into a long before the settings quote it for this rule.
        long visible = MiningPortMEStorage.quote(balance(ledger, id, item));
        long offered = settings.quote(id, kind, visible);
        if (offered <= 0L) return false;
        // The destination is simulated first, so the ledger only gives up what the destination
        // says it will take.
        long simulated = destination.insert(key, offered, Actionable.SIMULATE, source);
        long moved = transferFinite(ledger, id, item, Math.min(offered, simulated),
                amount -> StorageHelper.poweredInsert(grid.getEnergyService(), destination, key, amount, source));
        settings.recordTransferred(id, kind, moved);
        return moved > 0L;
    }

    /**
     * Takes the amount from the ledger before inserting it, clamps what the insert accepted to the
     * range 0 to reserved, and puts the rest back. For example, with 100 offered and 80 reserved,
     * an insert accepting 50 restores 30 and returns 50. An insert reporting 120 counts as 80, and
     * a negative result restores all 80.
     */
    static long transferFinite(
            AbsoluteMiningInventory ledger,
            ResourceLocation id,
            boolean item,
            long offered,
            LongUnaryOperator insert
    ) {
        if (offered <= 0L) return 0L;
        long reserved = item ? ledger.extractItem(id, offered, false)
                : ledger.extractFluid(id, offered, false);
        if (reserved <= 0L) return 0L;
        long accepted = Math.max(0L, Math.min(reserved, insert.applyAsLong(reserved)));
        // If the remainder cannot be restored, the method throws so that push's failure handling
        // marks everything changed.
        if (accepted < reserved && !ledger.restoreMeasured(id, item, BigNumber.valueOf(reserved - accepted))) {
            throw new IllegalStateException("Cannot restore ME export remainder for " + id);
        }
        return accepted;
    }

    private static BigNumber balance(
            AbsoluteMiningInventory ledger,
            ResourceLocation id,
            boolean item
    ) {
        return item ? ledger.getItemAmount(id) : ledger.getFluidAmount(id);
    }

    /**
     * Returns null when the id has no item in the item registry, or when the fluid lookup gives
     * Fluids.f_76191_. pushKind treats both cases as a rule to skip.
     */
    private static AEKey key(ResourceLocation id, boolean item) {
        if (item) {
            return BuiltInRegistries.f_257033_.m_7804_(id)
                    ? AEItemKey.of(BuiltInRegistries.f_257033_.m_7745_(id))
                    : null;
        }
        Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(id);
        return fluid == Fluids.f_76191_ ? null : AEFluidKey.of(fluid);
    }

    /**
     * Gives an empty list when no usable grid resolves. Otherwise it returns every cell slot in
     * the same order that push uses.
     */
    static List<AE2StorageCellTarget> options(CosmicMiningHubBlockEntity hub) {
        AE2WirelessTargetResolver.Target selected = target(hub);
        if (!AE2WirelessTargetResolver.usable(selected)) return List.of();
        return destinations(selected.grid()).stream().map(Destination::target).toList();
    }

    /**
     * Returns null when the grid is unusable or no destination equals the request. An already
     * tagged cell returns the request unchanged. An untagged one gets a random UUID in its stack
     * tag, its drive is marked, and the method returns a copy carrying that identity.
     */
    static AE2StorageCellTarget bind(CosmicMiningHubBlockEntity hub, AE2StorageCellTarget requested) {
        AE2WirelessTargetResolver.Target selected = target(hub);
        if (!AE2WirelessTargetResolver.usable(selected)) return null;
        for (Destination destination : destinations(selected.grid())) {
            if (!destination.target().equals(requested)) continue;
            if (!requested.identity().isEmpty()) return requested;
            UUID identity = UUID.randomUUID();
            destination.stack().m_41784_().m_128362_(CELL_ID, identity);
            destination.drive().m_6596_();
            return new AE2StorageCellTarget(requested.dimension(), requested.position(), requested.slot(),
                    requested.itemId(), identity.toString());
        }
        return null;
    }

    /**
     * Drives that are unpowered, m_58901_, or outside a ServerLevel are skipped, as are empty
     * slots and slots with no cell inventory. Slots are sorted by drive priority, highest first,
     * then by packed position and slot. For example, a priority-5 drive's slots come before a
     * priority-0 drive's, and at equal priority slot 0 comes before slot 1 of the same drive.
     */
    static List<Destination> destinations(IGrid grid) {
        List<Destination> result = new ArrayList<>();
        for (DriveBlockEntity drive : grid.getActiveMachines(DriveBlockEntity.class)) {
            if (!drive.isPowered() || drive.m_58901_() || !(drive.m_58904_() instanceof ServerLevel level)) continue;
            for (int slot = 0; slot < drive.getCellCount(); slot++) {
                MEStorage visible = drive.getCellInventory(slot);
                ItemStack stack = drive.getInternalInventory().getStackInSlot(slot);
                if (visible == null || stack.m_41619_()) continue;
                StorageCell storage = drive.getOriginalCellInventory(slot);
                DysonStorageCellInventory exact = storage instanceof DysonStorageCellInventory cell ? cell : null;
                // An untagged cell has an empty identity, so bound rules cannot match it until
                // bind tags it.
                String identity = stack.m_41782_() && stack.m_41783_().m_128403_(CELL_ID)
                        ? stack.m_41783_().m_128342_(CELL_ID).toString() : "";
                AE2StorageCellTarget target = new AE2StorageCellTarget(level.m_46472_().m_135782_().toString(),
                        drive.m_58899_().m_121878_(), slot, BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(), identity);
                result.add(new Destination(target, drive, stack, visible, exact));
            }
        }
        result.sort(Comparator.comparingInt((Destination destination) -> destination.drive().getPriority()).reversed()
                .thenComparingLong(destination -> destination.target().position())
                .thenComparingInt(destination -> destination.target().slot()));
        return result;
    }

    /**
     * Only checks that a target resolves. It does not check that the target is usable.
     */
    static boolean connected(CosmicMiningHubBlockEntity hub) {
        return target(hub) != null;
    }

    /**
     * Resolution order: an explicit target in the settings, then a wired node at the hub itself,
     * then a wired node at an adjacent output port owned by this hub, then a network search from
     * the hub.
     */
    private static AE2WirelessTargetResolver.Target target(CosmicMiningHubBlockEntity hub) {
        if (!(hub.m_58904_() instanceof ServerLevel level)) {
            return null;
        }
        BlockPos origin = hub.m_58899_();
        OreProcessingExportSettings settings = hub.getAE2ExportSettings();
        if (settings.hasTarget()) {
            // An explicit target in another dimension gives null, with no fallback to nearby
            // blocks.
            if (!level.m_46472_().m_135782_().toString().equals(settings.targetDimension())) {
                return null;
            }
            return AE2WirelessTargetResolver.inspect(level, BlockPos.m_122022_(settings.targetPosition()));
        }
        AE2WirelessTargetResolver.Target direct = AE2WirelessTargetResolver.inspect(level, origin);
        if (direct != null && AE2GridConnectionPolicy.networkConnections(direct.node()).wired()) {
            return AE2WirelessTargetResolver.resolveNetwork(level, origin);
        }
        for (Direction direction : Direction.values()) {
            BlockPos pos = origin.m_121945_(direction);
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockEntity neighbor = level.m_7702_(pos);
            // A neighbouring port counts only if its findHub returns this very hub, so ports of
            // other hubs are ignored.
            boolean ownItemPort = neighbor instanceof MiningItemOutputPortBlockEntity itemPort
                    && itemPort.findHub() == hub;
            boolean ownFluidPort = neighbor instanceof MiningFluidOutputPortBlockEntity fluidPort
                    && fluidPort.findHub() == hub;
            if (ownItemPort || ownFluidPort) {
                AE2WirelessTargetResolver.Target adjacent = AE2WirelessTargetResolver.inspect(level, pos);
                if (adjacent != null && AE2GridConnectionPolicy.networkConnections(adjacent.node()).wired()) {
                    return AE2WirelessTargetResolver.resolveNetwork(level, pos);
                }
            }
        }
        return AE2WirelessTargetResolver.resolveNetwork(level, origin);
    }

    /** The drive and slot give priority and position; the cell item stack carries the persistent identity. */
    record Destination(AE2StorageCellTarget target, DriveBlockEntity drive, ItemStack stack,
                       MEStorage visible, DysonStorageCellInventory exact) {
    }
}
