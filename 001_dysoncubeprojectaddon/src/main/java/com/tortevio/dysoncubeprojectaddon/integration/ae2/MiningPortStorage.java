/*
 * Exposes Cosmic Mining Hub output ports and the underside of an ore processing hub to AE2 storage
 * buses as read-only inventories. getInventory picks a builder by stack type and tile, and each
 * builder wires a supplier of the backing tile, a visitor that lists its stored contents and a
 * withdrawal callback into one generic Storage, wrapped by a Monitor. Storage reads a fresh
 * snapshot from the tile on every query and only ever removes contents. The Monitor keeps the last
 * snapshot and on each tick reports the differences to AE2 listeners. Everything reads as empty
 * while the AE network setting is off or the supplier yields no tile.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.StorageFilter;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.storage.IExternalStorageHandler;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.IStorageBusMonitor;
import appeng.api.storage.MEMonitorHandler;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStack;
import appeng.util.item.AEItemStackType;

import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;
import com.tortevio.dysoncubeprojectaddon.mining.CosmicMiningHubTile;
import com.tortevio.dysoncubeprojectaddon.mining.MiningFluidOutputPort;
import com.tortevio.dysoncubeprojectaddon.mining.MiningItemOutputPort;
import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingHubTile;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

final class MiningPortStorage implements IExternalStorageHandler {
    public boolean canHandle(TileEntity tile, ForgeDirection side,
            IAEStackType<?> type, BaseActionSource source) {
        // Because && binds tighter than ||, this accepts three cases: items from an item output
        // port on any side, items from an ore processing hub only through its DOWN face, and
        // fluids from a fluid output port. It must stay in step with the branches of getInventory.
        return type == AEItemStackType.ITEM_STACK_TYPE
                && tile instanceof MiningItemOutputPort
                || type == AEItemStackType.ITEM_STACK_TYPE
                        && side == ForgeDirection.DOWN
                        && tile instanceof OreProcessingHubTile
                || type == AEFluidStackType.FLUID_STACK_TYPE
                        && tile instanceof MiningFluidOutputPort;
    }

    /**
     * Builds a new Monitor on each call, for the same three cases canHandle accepts; any other
     * combination yields null.
     */
    public IMEInventory<?> getInventory(TileEntity tile, ForgeDirection side,
            IAEStackType<?> type, BaseActionSource source) {
        if (type == AEItemStackType.ITEM_STACK_TYPE
                && tile instanceof MiningItemOutputPort port) {
            return items(port::connectedMiningHub);
        }
        if (type == AEFluidStackType.FLUID_STACK_TYPE
                && tile instanceof MiningFluidOutputPort port) {
            return fluids(port::connectedMiningHub);
        }
        if (type == AEItemStackType.ITEM_STACK_TYPE
                && side == ForgeDirection.DOWN
                && tile instanceof OreProcessingHubTile hub) {
            // The supplier re-checks func_145837_r() on every access, so once that is true the hub
            // reads as empty and extracts nothing, even though the lambda still captures the tile.
            return monitor(AEItemStackType.ITEM_STACK_TYPE,
                    () -> hub.func_145837_r() ? null : hub,
                    (target, out) -> target.visitStoredProducts(
                            (item, amount) -> out.accept(
                                    AEItemStack.create(item), amount)),
                    (target, key, count, commit) -> target
                            .takeStoredProducts(key.getItemStack(),
                                    count, commit));
        }
        return null;
    }

    /**
     * Builds an item view of whatever hub the supplier returns at each access, so the port's
     * current link is followed without rebuilding the Monitor. Each visited item becomes an AE
     * item key, and withdrawals go through takeStoredItems.
     */
    static Monitor<IAEItemStack> items(
            java.util.function.Supplier<CosmicMiningHubTile> target) {
        return monitor(AEItemStackType.ITEM_STACK_TYPE, target,
                (hub, out) -> hub.visitStoredItems(
                        (item, amount) -> out.accept(AEItemStack.create(
                                item), amount)),
                (hub, key, count, commit) -> hub.takeStoredItems(
                        key.getItemStack(), count, commit));
    }

    /**
     * The fluid counterpart of items, keyed by AE fluid stacks and withdrawing through
     * takeStoredFluids.
     */
    static Monitor<IAEFluidStack> fluids(
            java.util.function.Supplier<CosmicMiningHubTile> target) {
        return monitor(AEFluidStackType.FLUID_STACK_TYPE, target,
                (hub, out) -> hub.visitStoredFluids(
                        (fluid, amount) -> out.accept(
                                AEFluidStack.create(fluid), amount)),
                (hub, key, count, commit) -> hub.takeStoredFluids(
                        key.getFluidStack(), count, commit));
    }

    /**
     * Generic factory shared by all three views; the type argument is what Storage later reports
     * as its stack type.
     */
    private static <T extends IAEStack<T>, H extends TileEntity> Monitor<T> monitor(
            IAEStackType<T> type,
            java.util.function.Supplier<H> target,
            java.util.function.BiConsumer<H, java.util.function.BiConsumer<T, BigInteger>> visit,
            Withdrawal<T, H> withdrawal) {
        return new Monitor<>(new Storage<>(
                type, target, visit, withdrawal));
    }

    /**
     * Removes up to maxAmount of the request's kind from the target and returns how much was
     * removed; with commit false it only reports how much would be.
     */
    private interface Withdrawal<T, H> {
        long take(H target, T request, long maxAmount, boolean commit);
    }

    static final class Monitor<T extends IAEStack<T>>
            extends MEMonitorHandler<T> implements IStorageBusMonitor<T> {
        private final Storage<T, ?> storage;
        /**
         * The last snapshot reported to listeners. It starts empty, so the first tick that finds
         * stock reports every entry as a positive change.
         */
        private Map<T, BigInteger> previous = Collections.emptyMap();
        /**
         * Set by AE2 through setActionSource and attached to every change notification; it stays
         * null until set.
         */
        private BaseActionSource actionSource;

        Monitor(Storage<T, ?> storage) {
            super(storage);
            this.storage = storage;
        }

        /**
         * Asks the supplier anew, so this is null whenever the supplier yields none, as for a
         * processing hub whose func_145837_r() is true.
         */
        TileEntity backingWarehouse() {
            return this.storage.hub.get();
        }

        Map<T, BigInteger> snapshot() {
            return this.storage.snapshot();
        }

        /**
         * Storage filter modes have no effect on this view.
         */
        public void setMode(StorageFilter mode) {}

        public void setActionSource(BaseActionSource source) {
            this.actionSource = source;
        }

        public T extractItems(T request, Actionable mode, BaseActionSource source) {
            return this.storage.extractItems(request, mode, source);
        }

        /**
         * Polls the backing tile. An unchanged snapshot asks AE2 to tick less often; a change is
         * turned into signed per-key deltas and broadcast with FASTER. For example, previous
         * {iron=10} and current {iron=4, gold=3} yield iron -6 and gold +3. A key that vanished
         * yields minus its whole old amount, because the missing value projects to 0.
         */
        public TickRateModulation onTick() {
            Map<T, BigInteger> current = this.storage.snapshot();
            if (current.equals(this.previous)) {
                return TickRateModulation.SLOWER;
            }
            List<IAEStack<?>> deltas = new ArrayList<>();
            this.previous.forEach((key, before) -> addDelta(
                    deltas, key, current.get(key), before));
            current.forEach((key, after) -> {
                if (!this.previous.containsKey(key)) {
                    addDelta(deltas, key, after, null);
                }
            });
            // Replaced even when no delta survives, so amounts that differ only above the clamp in
            // project stop counting as a change. That empty case arises when, for instance, 10^30
            // drops to 10^29, since both project to the same long.
            this.previous = current;
            if (deltas.isEmpty()) {
                return TickRateModulation.SLOWER;
            }
            this.notifyListenersOfChange(deltas, this.actionSource);
            return TickRateModulation.FASTER;
        }

        private static <T extends IAEStack<T>> void addDelta(
                List<IAEStack<?>> deltas, T key, BigInteger after, BigInteger before) {
            // Both sides are clamped to 0..LIMIT before subtracting, so the difference cannot
            // overflow a long.
            long changed = Storage.project(after) - Storage.project(before);
            if (changed != 0L) {
                T delta = key.copy();
                delta.setStackSize(changed);
                deltas.add(delta);
            }
        }
    }

    private static final class Storage<T extends IAEStack<T>, H extends TileEntity>
            implements IMEInventoryHandler<T> {
        /**
         * Ceiling for amounts handed to AE2: Long.MAX_VALUE / 4 = 2305843009213693951. Larger
         * stored amounts are reported as exactly this value.
         */
        private static final BigInteger LIMIT =
                BigInteger.valueOf(Long.MAX_VALUE / 4L);
        private final IAEStackType<T> type;
        /**
         * Package-visible so Monitor.backingWarehouse can read the current target through it.
         */
        final java.util.function.Supplier<H> hub;
        private final java.util.function.BiConsumer<H, java.util.function.BiConsumer<T, BigInteger>> visit;
        private final Withdrawal<T, H> withdrawal;

        Storage(IAEStackType<T> type, java.util.function.Supplier<H> hub,
                java.util.function.BiConsumer<H, java.util.function.BiConsumer<T, BigInteger>> visit,
                Withdrawal<T, H> withdrawal) {
            this.type = type;
            this.hub = hub;
            this.visit = visit;
            this.withdrawal = withdrawal;
        }

        /**
         * Builds a fresh map on each call by visiting the target. Null keys and zero or negative
         * amounts are dropped, and repeated keys are summed in first-visit order. An empty map
         * comes back when the AE network setting is off or the supplier yields null, which makes
         * the view look empty and makes onTick report everything as removed.
         */
        Map<T, BigInteger> snapshot() {
            if (!DysonIntegrationSettings.isAeNetworkEnabled()) {
                return Collections.emptyMap();
            }
            H target = this.hub.get();
            if (target == null) {
                return Collections.emptyMap();
            }
            Map<T, BigInteger> amounts = new LinkedHashMap<>();
            this.visit.accept(target, (key, amount) -> {
                if (key != null && amount.signum() > 0) {
                    amounts.merge(key, amount, BigInteger::add);
                }
            });
            return amounts;
        }

        /**
         * Maps a stored amount onto a long for AE2. Null becomes 0 and anything above LIMIT
         * becomes LIMIT, so 10^30 reads as 2305843009213693951. longValueExact cannot throw for
         * the positive amounts snapshot keeps.
         */
        static long project(BigInteger amount) {
            return amount == null ? 0L : amount.min(LIMIT).longValueExact();
        }

        /**
         * Insertion is refused by handing back the whole input as the remainder; canAccept and the
         * READ access tell AE2 the same.
         */
        public T injectItems(T input, Actionable mode, BaseActionSource source) {
            return input;
        }

        @Override
        public T extractItems(T request, Actionable mode, BaseActionSource source) {
            // A null or non-positive request, a disabled AE network setting and a missing target
            // each yield null, AE2's value for nothing extracted.
            if (request == null || request.getStackSize() <= 0L) {
                return null;
            }
            if (!DysonIntegrationSettings.isAeNetworkEnabled()) {
                return null;
            }
            H target = this.hub.get();
            if (target == null) {
                return null;
            }
            // Caps one withdrawal at the same value as LIMIT. Only MODULATE commits, so SIMULATE
            // asks the target how much it could give without changing it.
            long limit = Long.MAX_VALUE / 4L;
            long taken = this.withdrawal.take(target, request,
                    Math.min(limit, request.getStackSize()),
                    mode == Actionable.MODULATE);
            if (taken == 0L) {
                return null;
            }
            // The result keeps the request's key and carries the amount the withdrawal reported.
            // For example, a withdrawal reporting 40 for a request of 64 returns a copy sized 40.
            T result = request.copy();
            result.setStackSize(taken);
            return result;
        }

        @Override
        public IItemList<T> getAvailableItems(IItemList<T> out, int iteration) {
            return getAvailableItems(out, iteration, Optional.empty());
        }

        @Override
        public IItemList<T> getAvailableItems(
                IItemList<T> out, int iteration, Optional<Predicate<T>> prefilter) {
            // Each snapshot entry is copied, sized by project and tested against the optional
            // prefilter before being added, so the snapshot keys themselves are never altered.
            this.snapshot().forEach((key, amount) -> {
                T sample = key.copy();
                sample.setStackSize(project(amount));
                if (!prefilter.isPresent() || prefilter.get().test(sample)) {
                    out.addStorage(sample);
                }
            });
            return out;
        }

        @Override
        public IAEStackType<T> getStackType() {
            return this.type;
        }

        @Override
        public AccessRestriction getAccess() {
            return AccessRestriction.READ;
        }

        public boolean isPrioritized(T input) {
            return false;
        }

        @Override
        public boolean canAccept(T input) {
            return false;
        }

        @Override
        public int getPriority() {
            return 0;
        }

        public int getSlot() {
            return 0;
        }

        public boolean validForPass(int pass) {
            return true;
        }
    }
}
