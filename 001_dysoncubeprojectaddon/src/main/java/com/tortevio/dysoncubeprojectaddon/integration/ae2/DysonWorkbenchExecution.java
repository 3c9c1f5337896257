/*
 * Runs a workbench order against an AE2 item network: it reserves input items, moves them out of
 * network storage, and then puts the order's output or refund balances back in. open checks the
 * terminal, power and the player's permissions, and keeps a snapshot of the network's storage
 * handlers. submit plans withdrawals with simulated calls only, prepares the order in the journal,
 * and then replays each withdrawal through transfer. transfer persists each step in the journal
 * before it moves anything, and keeps a receipt in the storage cell until the journal has recorded
 * the result. recover uses those receipts to settle a step that was cut short, and then resumes
 * delivery.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.SecurityPermissions;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.networking.security.PlayerSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.ICellInventoryHandler;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.cache.NetworkMonitor;
import appeng.me.storage.ItemCellInventory;
import appeng.me.storage.NetworkInventoryHandler;
import appeng.util.IterationCounter;
import appeng.util.Platform;
import appeng.util.item.AEItemStackType;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CompiledWorkbenchPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.item.ItemStack;

final class DysonWorkbenchExecution {
    /**
     * Upper bound for one offer to an ordinary AE2 handler, which moves amounts as long stack
     * sizes; Dyson cells take the full amount instead.
     */
    private static final DysonStorageAmount ORDINARY_LIMIT = DysonStorageAmount.finite(Integer.MAX_VALUE);
    private final DysonWorkbenchOrders journal;
    private final UUID owner;
    private final BaseActionSource source;
    private final IEnergyGrid energy;
    private final IStorageGrid storage;
    /**
     * Snapshot of the network's storage handlers, taken once in open; it is not refreshed if
     * drives change later.
     */
    private final List<IMEInventoryHandler<IAEItemStack>> mounts;
    /**
     * Null when the package constructor is used, so nativeCellSlot finds nothing and ordinary
     * mounts count as impossible to checkpoint.
     */
    private final IGrid grid;

    DysonWorkbenchExecution(DysonWorkbenchOrders journal, UUID owner, BaseActionSource source, IEnergyGrid energy,
            IStorageGrid storage, List<IMEInventoryHandler<IAEItemStack>> mounts) {
        this(journal, owner, source, energy, storage, mounts, null);
    }

    private DysonWorkbenchExecution(DysonWorkbenchOrders journal, UUID owner,
            BaseActionSource source, IEnergyGrid energy, IStorageGrid storage,
            List<IMEInventoryHandler<IAEItemStack>> mounts, IGrid grid) {
        this.journal = journal;
        this.owner = owner;
        this.source = source;
        this.energy = energy;
        this.storage = storage;
        this.mounts = mounts;
        this.grid = grid;
    }

    static DysonWorkbenchExecution open(IGridNode terminal, NetworkMonitor<IAEItemStack> monitor,
            PlayerSource source) {
        // Any missing or inactive part gives null rather than an execution that could fail
        // halfway.
        if (terminal == null || !terminal.isActive() || monitor == null || source == null) return null;
        IGrid grid = terminal.getGrid();
        if (grid == null || !(monitor.getHandler() instanceof NetworkInventoryHandler)) return null;
        ISecurityGrid security = grid.getCache(ISecurityGrid.class);
        IEnergyGrid energy = grid.getCache(IEnergyGrid.class);
        IStorageGrid storage = grid.getCache(IStorageGrid.class);
        // The player needs CRAFT, EXTRACT and INJECT, because one order both takes inputs and
        // inserts outputs or refunds.
        if (security == null || energy == null || storage == null || !energy.isNetworkPowered()
                || !security.hasPermission(source.player, SecurityPermissions.CRAFT)
                || !security.hasPermission(source.player, SecurityPermissions.EXTRACT)
                || !security.hasPermission(source.player, SecurityPermissions.INJECT)) return null;
        @SuppressWarnings("unchecked")
        NetworkInventoryHandler<IAEItemStack> network = (NetworkInventoryHandler<IAEItemStack>) monitor.getHandler();
        // The player's UUID becomes the owner that owned later matches against, together with the
        // terminal string.
        return new DysonWorkbenchExecution(DysonWorkbenchOrders.get(terminal.getWorld()),
                source.player.func_110124_au(), source, energy, storage, new ArrayList<>(network.getHandlers()), grid);
    }

    DysonWorkbenchOrders.Order owned(UUID id, String terminal) {
        // An order that exists but belongs to another owner or terminal is reported the same as a
        // missing one.
        DysonWorkbenchOrders.Order order = journal.get(id);
        return order == null || !order.belongsTo(owner, terminal) ? null : order;
    }

    String submit(UUID id, String terminal, CompiledWorkbenchPlan<IAEItemStack> plan) {
        // Submitting an id that already exists does not run the order again; the caller gets the
        // current status of its own order, or "invalid" if that order is not theirs.
        if (journal.get(id) != null) {
            DysonWorkbenchOrders.Order prior = owned(id, terminal);
            return prior == null ? "invalid" : status(prior);
        }
        if (plan == null || !plan.requiresExecution()) return "invalid";

        List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
        DysonWorkbenchOrders.Order order;
        try {
            // Allocation only simulates, so returning "inputs" here leaves storage and the journal
            // untouched.
            for (Map.Entry<IAEItemStack, CraftingQuantity> input : plan.inputDebits().entrySet()) {
                DysonStorageAmount value = DysonStorageAmount.fromPlan(input.getValue());
                if (!allocate(input.getKey(), value, withdrawals)) return "inputs";
            }
            for (Map.Entry<IAEItemStack, CraftingQuantity> output : plan.finalOutputs().entrySet()) {
                DysonStorageAmount value = DysonStorageAmount.fromPlan(output.getValue());
                // Finite outputs are not checked here; an amount too large for an integer must fit
                // whole into one Dyson cell, or the order is refused before any item moves.
                if (value.asInteger() == null && !canDeliverLayered(output.getKey(), value)) return "storage_limit";
            }
            order = journal.prepare(id, owner, terminal, plan);
        } catch (ArithmeticException overflow) {
            return "storage_limit";
        }
        try {
            // EXTRACTING is set before the first move, so recover can tell that a cancel still
            // needs a refund.
            journal.change(order, DysonWorkbenchOrders.State.EXTRACTING);
            for (Withdrawal withdrawal : withdrawals) {
                DysonStorageAmount moved = transfer(order, withdrawal.key, withdrawal.mount, withdrawal.cell,
                        withdrawal.amount, true);
                // A short move stops the remaining withdrawals; what did move was already recorded
                // by transfer's receipt.
                if (moved.compareTo(withdrawal.amount) != 0) break;
            }
            journal.afterExtraction(order);
            return deliver(order);
        } catch (RuntimeException failed) {
            // Any failure after prepare leaves the order in the journal for recover instead of
            // losing it.
            return interrupted(order);
        }
    }

    String recover(UUID id, String terminal, boolean cancel) {
        DysonWorkbenchOrders.Order order = owned(id, terminal);
        if (order == null) return "invalid";
        try {
            // An unresolved in-flight step blocks both cancel and delivery; the status is returned
            // and a later call can try again.
            if (!recoverTransfer(order)) return status(order);
            // Cancelling works only before extraction has finished; in later states, cancel falls
            // through to normal settling.
            if (cancel && (order.state == DysonWorkbenchOrders.State.PREPARED
                    || order.state == DysonWorkbenchOrders.State.EXTRACTING))
                journal.change(order, DysonWorkbenchOrders.State.REFUND_PENDING);
            else journal.afterExtraction(order);
            return deliver(order);
        } catch (RuntimeException failed) {
            return interrupted(order);
        }
    }

    String confirmReview(UUID id, String terminal) {
        DysonWorkbenchOrders.Order order = owned(id, terminal);
        // Only an order waiting for review can be acknowledged; a repeated confirm then returns
        // "invalid".
        if (order == null || order.state != DysonWorkbenchOrders.State.NEEDS_REVIEW) return "invalid";
        journal.acknowledgeReview(order);
        journal.persist();
        return "review_resolved";
    }

    private boolean canDeliverLayered(IAEItemStack key, DysonStorageAmount amount) {
        for (IMEInventoryHandler<IAEItemStack> mount : mounts) {
            // Only Dyson cells can hold amounts beyond the integer range, so other mounts are
            // skipped.
            if (!(mount.getInternal() instanceof DysonCellInventory) || !allowed(mount, key, false)) continue;
            @SuppressWarnings("unchecked")
            DysonCellInventory<IAEItemStack> cell = (DysonCellInventory<IAEItemStack>) mount.getInternal();
            // A single cell must accept the whole amount; the amount is never split across cells.
            if (cell.depositAmount(key, amount, Actionable.SIMULATE)) return true;
        }
        return false;
    }

    private boolean allocate(IAEItemStack key, DysonStorageAmount amount, List<Withdrawal> withdrawals) {
        // Identity sets stop one cell or handler from being counted twice when several mounts
        // expose it.
        Set<ItemStack> seenCells = Collections.newSetFromMap(new IdentityHashMap<ItemStack, Boolean>());
        Set<IMEInventoryHandler<IAEItemStack>> seenMounts = Collections.newSetFromMap(
                new IdentityHashMap<IMEInventoryHandler<IAEItemStack>, Boolean>());
        // Mounts are tried from last to first, and the scan stops as soon as nothing remains to
        // allocate.
        for (int index = mounts.size() - 1; amount.signum() > 0 && index >= 0; index--) {
            IMEInventoryHandler<IAEItemStack> mount = mounts.get(index);
            if (!seenMounts.add(mount)
                    || !allowed(mount, key, true, amount.asInteger() == null)) continue;
            DysonCellInventory<IAEItemStack> cell = cell(mount);
            if (cell != null && !seenCells.add(cell.backingStack())) continue;
            // Example: with 100 needed, a later mount offering 60 leaves 40, and an earlier
            // ordinary mount is then asked only for 40.
            DysonStorageAmount offered = cell == null
                    ? ordinary(mount, key, amount.min(ORDINARY_LIMIT), true, Actionable.SIMULATE)
                    : cell.extractAmount(key, amount, Actionable.SIMULATE);
            if (offered.signum() <= 0) continue;
            try {
                DysonStorageAmount remaining = amount.subtract(offered);
                withdrawals.add(new Withdrawal(key, mount, cell, offered));
                amount = remaining;
            } catch (ArithmeticException overflow) {
                // Skip an offer that cannot be subtracted from the remaining amount.
            }
        }
        // Success requires an exact zero, so a partial allocation yields "inputs" and the
        // withdrawal list is discarded.
        return amount.signum() == 0;
    }

    private String deliver(DysonWorkbenchOrders.Order order) {
        // Orders in any other state are reported without being changed, which makes repeated
        // delivery calls harmless.
        if (order.state != DysonWorkbenchOrders.State.OUTPUT_PENDING
                && order.state != DysonWorkbenchOrders.State.REFUND_PENDING) return status(order);
        boolean refund = order.state == DysonWorkbenchOrders.State.REFUND_PENDING;
        deliverBalances(order);
        // The order becomes terminal only when the delivery map is empty; otherwise it stays
        // pending with its remaining balances, so a later call can retry.
        if (order.delivery().isEmpty()) {
            journal.change(order, refund ? DysonWorkbenchOrders.State.ROLLED_BACK
                    : DysonWorkbenchOrders.State.COMMITTED);
        }
        // The journal is saved even when balances remain, so partial deliveries survive a restart.
        journal.persist();
        return status(order);
    }

    private void deliverBalances(DysonWorkbenchOrders.Order order) {
        // The loop runs over a copy of the keys, so it does not depend on the map staying fixed
        // while transfers record receipts.
        for (String item : new ArrayList<String>(order.delivery().keySet())) {
            IAEItemStack key = DysonWorkbenchItem.resolve(item);
            // An item token that no longer resolves keeps its balance and blocks completion.
            if (key == null) continue;
            DysonStorageAmount left = order.delivery().get(item);
            Set<ItemStack> seenCells = Collections.newSetFromMap(new IdentityHashMap<ItemStack, Boolean>());
            Set<IMEInventoryHandler<IAEItemStack>> seenMounts = Collections.newSetFromMap(
                    new IdentityHashMap<IMEInventoryHandler<IAEItemStack>, Boolean>());
            // Deposits go through mounts in network order, unlike allocate, which goes in reverse.
            for (IMEInventoryHandler<IAEItemStack> mount : mounts) {
                if (left.signum() == 0) break;
                if (!seenMounts.add(mount) || !allowed(mount, key, false)) continue;
                DysonCellInventory<IAEItemStack> cell = cell(mount);
                // Ordinary mounts cannot take a non-integer balance, and a cell that another mount
                // already handled is skipped.
                if (cell == null && left.asInteger() == null
                        || cell != null && !seenCells.add(cell.backingStack())) continue;
                DysonStorageAmount offered = cell == null
                        ? ordinary(mount, key, left.min(ORDINARY_LIMIT), false, Actionable.SIMULATE)
                        : left;
                if (offered.signum() <= 0) continue;
                try {
                    // This trial subtraction only checks that the offer fits the balance; an
                    // overflow skips this mount.
                    left.subtract(offered);
                    if (cell != null && !cell.depositAmount(key, offered, Actionable.SIMULATE)) continue;
                } catch (ArithmeticException overflow) {
                    continue;
                }
                // Only the amount that really moved is subtracted, so a short deposit leaves the
                // rest for later mounts.
                left = left.subtract(transfer(order, key, mount, cell, offered, false));
            }
        }
    }

    private DysonStorageAmount transfer(DysonWorkbenchOrders.Order order, IAEItemStack key,
            IMEInventoryHandler<IAEItemStack> mount, DysonCellInventory<IAEItemStack> cell,
            DysonStorageAmount amount, boolean debit) {
        // Checkpoints happen only when the journal persists; otherwise moves are made without
        // receipts.
        boolean checkpointCell = cell != null && journal.isPersistent();
        NativeCellSlot nativeSlot = cell == null && journal.isPersistent() ? nativeCellSlot(grid, mount) : null;
        // With a persistent journal, an ordinary mount outside a drive or chest slot returns zero,
        // so the caller sees a short move.
        if (cell == null && journal.isPersistent() && nativeSlot == null) {
            // Storage that cannot be checkpointed is skipped before anything is moved.
            return DysonStorageAmount.ZERO;
        }
        // A cell without a workbench id yet gets one from workbenchId(true) below, and then needs
        // a blank save first.
        boolean newCell = checkpointCell && cell.workbenchId(false).isEmpty();
        String storageId = cell == null
                ? (nativeSlot == null ? "" : nativeSlot.ensureIdentity())
                : cell.workbenchId(true);
        DysonWorkbenchOrders.Step step = new DysonWorkbenchOrders.Step(UUID.randomUUID(), storageId,
                DysonWorkbenchItem.token(key), amount, debit);
        if (newCell) {
            // Persist the fresh cell blank before its identity reaches the active intent.
            cell.checkpointWorkbenchCell(null);
        }
        // The step is saved as in flight before storage changes, so a crash in between leaves a
        // step that recover can resolve.
        journal.start(order, step);
        journal.persist();
        // The stored count is read before and after the move, so listeners get the true net change
        // and not just the requested amount.
        long before = count(mount, key);
        DysonStorageAmount moved;
        if (cell != null) moved = cell.applyWorkbenchTransfer(key, step);
        else {
            try {
                moved = ordinary(mount, key, amount, debit, Actionable.MODULATE);
                // The native receipt is written into the cell tag right after the move, so
                // recovery can learn the moved amount from the cell.
                if (nativeSlot != null) nativeSlot.record(step.id, moved);
            } catch (RuntimeException uncertain) {
                // An exception from an ordinary handler leaves the outcome unknown, so the order
                // is parked for review and the error is passed on.
                journal.change(order, DysonWorkbenchOrders.State.NEEDS_REVIEW);
                journal.persist();
                throw uncertain;
            }
        }
        // The storage-side receipt is saved before the journal records it, so after a crash the
        // receipt can still be found in the cell.
        if (checkpointCell) cell.checkpointWorkbenchCell(step.id);
        if (nativeSlot != null) nativeSlot.checkpoint();
        journal.receipt(order, moved);
        journal.persist();
        // Example: 500 stored before and 436 after posts a change of -64 to the storage grid.
        postChange(key, count(mount, key) - before);
        // Receipts are dropped only after the journal has persisted the result, never before.
        if (cell != null) cell.forgetWorkbenchReceipt(step.id);
        if (nativeSlot != null) nativeSlot.forget(step.id);
        return moved;
    }

    /** Finds the AE2 drive or chest slot that holds the mount's native storage cell. */
    private static NativeCellSlot nativeCellSlot(IGrid grid,
            IMEInventoryHandler<IAEItemStack> mount) {
        // Without a grid there is nothing to scan, so an ordinary mount cannot be checkpointed.
        if (grid == null) return null;
        Object internal = mount.getInternal();
        // Cell handlers are unwrapped to their cell inventory, and only item cell inventories have
        // a carrier stack to find.
        if (internal instanceof ICellInventoryHandler)
            internal = ((ICellInventoryHandler) internal).getCellInv();
        if (!(internal instanceof ItemCellInventory)) return null;
        net.minecraft.item.ItemStack carrier = ((ItemCellInventory) internal).getItemStack();
        // Only drive and chest tiles, matched by class name and accepted by supportsTile, are
        // searched.
        for (appeng.api.networking.IGridNode node : grid.getNodes()) {
            Object machine = node.getMachine();
            if (!(machine instanceof appeng.tile.AEBaseInvTile)) continue;
            String type = machine.getClass().getName();
            if (!type.equals("appeng.tile.storage.TileDrive")
                    && !type.equals("appeng.tile.storage.TileChest")) continue;
            appeng.tile.AEBaseInvTile tile = (appeng.tile.AEBaseInvTile) machine;
            if (!DysonWorkbenchCheckpoint.supportsTile(tile)) continue;
            net.minecraft.inventory.IInventory slots = tile.getInternalInventory();
            for (int slot = 0; slot < slots.func_70302_i_(); slot++) {
                // The slot must hold the same stack object, not just an equal one, so a copy never
                // counts as a match.
                if (slots.func_70301_a(slot) == carrier) {
                    return new NativeCellSlot(tile, slot, carrier);
                }
            }
        }
        return null;
    }

    /**
     * A native AE2 cell in a drive or chest slot. Its identity and transfer
     * receipts live in the cell's tag and are saved through the owning tile.
     */
    private static final class NativeCellSlot {
        /**
         * ID_TAG holds the cell's workbench id and RECEIPTS_TAG holds receipt amounts keyed by
         * step id; both live in the carrier's own tag.
         */
        private static final String ID_TAG = "DysonWorkbenchNativeCell";
        private static final String RECEIPTS_TAG = "DysonWorkbenchNativeReceipts";
        private static final String ID_PREFIX = "native:";
        private final appeng.tile.AEBaseInvTile tile;
        private final int slot;
        private final net.minecraft.item.ItemStack carrier;

        NativeCellSlot(appeng.tile.AEBaseInvTile tile, int slot,
                net.minecraft.item.ItemStack carrier) {
            this.tile = tile;
            this.slot = slot;
            this.carrier = carrier;
        }

        /**
         * Returns an empty string when the cell has no tag or no stored id; otherwise the id
         * carries the native prefix that recoverTransfer checks for.
         */
        String identity() {
            net.minecraft.nbt.NBTTagCompound tag = carrier.func_77978_p();
            String id = tag == null ? "" : tag.func_74779_i(ID_TAG);
            return id.isEmpty() ? "" : ID_PREFIX + id;
        }

        String ensureIdentity() {
            String id = identity();
            if (!id.isEmpty()) return id;
            net.minecraft.nbt.NBTTagCompound tag = carrier.func_77978_p();
            // A cell stack with no tag cannot hold an identity, so the transfer fails before the
            // journal starts a step.
            if (tag == null) throw new IllegalStateException("AE2 storage cell has no data");
            tag.func_74778_a(ID_TAG, UUID.randomUUID().toString());
            // The new id is saved through the tile at once; if that save fails, the id is removed
            // again so memory never holds an unsaved identity.
            try {
                checkpoint();
            } catch (RuntimeException failed) {
                tag.func_82580_o(ID_TAG);
                throw failed;
            }
            return identity();
        }

        void record(UUID step, DysonStorageAmount amount) {
            net.minecraft.nbt.NBTTagCompound tag = carrier.func_77978_p();
            net.minecraft.nbt.NBTTagCompound receipts = tag.func_74775_l(RECEIPTS_TAG);
            // longValueExact throws for a non-integer or oversized amount; ordinary transfers only
            // produce long counts, so it is not reached with those.
            receipts.func_74772_a(step.toString(), amount.asInteger().longValueExact());
            tag.func_74782_a(RECEIPTS_TAG, receipts);
        }

        DysonStorageAmount receipt(UUID step) {
            net.minecraft.nbt.NBTTagCompound receipts = carrier.func_77978_p().func_74775_l(RECEIPTS_TAG);
            // Returns null when this step has no stored receipt, which recovery reads as nothing
            // having moved.
            return receipts.func_150297_b(step.toString(), 4)
                    ? DysonStorageAmount.finite(receipts.func_74763_f(step.toString())) : null;
        }

        void forget(UUID step) {
            net.minecraft.nbt.NBTTagCompound tag = carrier.func_77978_p();
            net.minecraft.nbt.NBTTagCompound receipts = tag.func_74775_l(RECEIPTS_TAG);
            receipts.func_82580_o(step.toString());
            // The receipts compound is removed once it is empty, so a cell without pending steps
            // has no leftover receipts tag.
            if (receipts.func_82582_d()) tag.func_82580_o(RECEIPTS_TAG);
        }

        void checkpoint() {
            String slotKey = "item" + slot;
            // The slot key follows the tile's saved inventory layout, and the predicate accepts a
            // saved record only if that slot equals the carrier as it is now.
            net.minecraft.nbt.NBTTagCompound expected = carrier.func_77955_b(new net.minecraft.nbt.NBTTagCompound());
            DysonWorkbenchCheckpoint.saveTile(tile, recorded -> expected.equals(recorded.func_74775_l("inv").func_74775_l(slotKey)));
        }
    }

    private boolean recoverTransfer(DysonWorkbenchOrders.Order order) {
        // An order already waiting for review is not touched; only confirmReview can move it on.
        if (order.state == DysonWorkbenchOrders.State.NEEDS_REVIEW) return false;
        DysonWorkbenchOrders.Step step = order.inFlight;
        if (step == null) return true;
        // A step with no storage id cannot be checked against a receipt, so it needs review.
        if (step.cell.isEmpty()) {
            journal.change(order, DysonWorkbenchOrders.State.NEEDS_REVIEW);
            journal.persist();
            return false;
        }
        if (step.cell.startsWith("native:")) return recoverNativeTransfer(order, step);
        DysonCellInventory<IAEItemStack> found = null;
        for (IMEInventoryHandler<IAEItemStack> mount : mounts) {
            DysonCellInventory<IAEItemStack> candidate = cell(mount);
            if (candidate == null || !step.cell.equals(candidate.workbenchId(false))) continue;
            // Two different cells with the same id make the result ambiguous, so the step is left
            // unresolved.
            if (found != null && found.backingStack() != candidate.backingStack()) return false;
            found = candidate;
        }
        // If the cell is not in the network right now, the step stays in flight until it comes
        // back.
        if (found == null) return false;
        DysonStorageAmount receipt = found.workbenchReceipt(step.id);
        if (receipt != null && journal.isPersistent()) found.checkpointWorkbenchCell(step.id);
        // A missing receipt means the transfer never applied in the cell, so zero is recorded.
        journal.receipt(order, receipt == null ? DysonStorageAmount.ZERO : receipt);
        journal.persist();
        if (receipt != null) found.forgetWorkbenchReceipt(step.id);
        return true;
    }

    private boolean recoverNativeTransfer(DysonWorkbenchOrders.Order order, DysonWorkbenchOrders.Step step) {
        NativeCellSlot found = null;
        for (IMEInventoryHandler<IAEItemStack> mount : mounts) {
            NativeCellSlot candidate = nativeCellSlot(grid, mount);
            if (candidate == null || !step.cell.equals(candidate.identity())) continue;
            // As with Dyson cells, one id found on two different carriers leaves the step
            // unresolved.
            if (found != null && found.carrier != candidate.carrier) return false;
            found = candidate;
        }
        if (found == null) return false;
        DysonStorageAmount moved = found.receipt(step.id);
        // The receipt is saved to the tile again before the journal records it, so that order
        // holds during recovery too.
        if (moved != null) found.checkpoint();
        journal.receipt(order, moved == null ? DysonStorageAmount.ZERO : moved);
        journal.persist();
        if (moved != null) found.forget(step.id);
        return true;
    }

    private boolean allowed(IMEInventoryHandler<IAEItemStack> mount, IAEItemStack key, boolean debit) {
        return allowed(mount, key, debit, false);
    }

    private boolean allowed(IMEInventoryHandler<IAEItemStack> mount, IAEItemStack key, boolean debit,
            boolean layered) {
        // Autocrafting inventories are never used, and access is checked as READ for a debit and
        // WRITE for a deposit.
        if (mount.isAutoCraftingInventory() || !mount.getAccess().hasPermission(
                debit ? AccessRestriction.READ : AccessRestriction.WRITE)) return false;
        DysonCellInventory<IAEItemStack> cell = cell(mount);
        // With a persistent journal, storage that cannot be checkpointed is excluded both from
        // planning and from delivery.
        if (journal.isPersistent() && !canCheckpoint(grid, mount)) return false;
        // A deposit only needs the mount to accept the item type; the amount is checked by the
        // caller.
        if (!debit) return mount.canAccept(key.copy());
        IAEItemStack probe = layered && cell != null
                ? mount.getAvailableItem(key.copy(), IterationCounter.fetchNewId())
                : mount.extractItems(key.copy(), Actionable.SIMULATE, source);
        // The probe must be a positive stack of the same item; any mismatch or null rules the
        // mount out.
        return probe != null && probe.isSameType(key) && probe.getStackSize() > 0L;
    }

    static boolean canCheckpoint(IGrid grid, IMEInventoryHandler<IAEItemStack> mount) {
        DysonCellInventory<IAEItemStack> cell = cell(mount);
        // Dyson cells decide for themselves whether they can checkpoint; other mounts need a drive
        // or chest slot.
        return cell == null ? nativeCellSlot(grid, mount) != null
                : cell.supportsWorkbenchCheckpoint();
    }

    private DysonStorageAmount ordinary(IMEInventoryHandler<IAEItemStack> mount, IAEItemStack key,
            DysonStorageAmount offered, boolean debit, Actionable mode) {
        // Throws ArithmeticException when the amount is not an integer or does not fit a long;
        // submit maps that to "storage_limit".
        long count = offered.asInteger().longValueExact();
        IAEItemStack stack = key.copy().setStackSize(count);
        // Both calls go through the energy grid, so missing power can shorten the result.
        IAEItemStack result = debit
                ? Platform.poweredExtraction(energy, mount, stack, source, mode)
                : Platform.poweredInsert(energy, mount, stack, source, mode);
        long measured = result == null ? 0L : result.getStackSize();
        // A result that is negative, larger than requested or of another item is rejected, because
        // the journal would record a wrong amount.
        if (measured < 0L || measured > count || result != null && !result.isSameType(key)) {
            throw new IllegalStateException("Invalid storage transfer result");
        }
        // For an insert the result is the part left over, so 64 requested with 10 returned counts
        // as 54 deposited.
        return DysonStorageAmount.finite(debit ? measured : count - measured);
    }

    private void postChange(IAEItemStack key, long delta) {
        // A zero delta posts nothing, which covers moves that changed nothing.
        if (delta != 0L) storage.postAlterationOfStoredItems(AEItemStackType.ITEM_STACK_TYPE,
                Collections.singletonList(key.copy().setStackSize(delta)), source);
    }

    private static long count(IMEInventoryHandler<IAEItemStack> mount, IAEItemStack key) {
        // A fresh iteration id is used for each query, so every count is a new lookup.
        IAEItemStack available = mount.getAvailableItem(key.copy(), IterationCounter.fetchNewId());
        return available == null ? 0L : available.getStackSize();
    }

    @SuppressWarnings("unchecked")
    private static DysonCellInventory<IAEItemStack> cell(IMEInventoryHandler<IAEItemStack> mount) {
        // Returns null for every non-Dyson mount; callers use null to pick the ordinary or native
        // path.
        return mount.getInternal() instanceof DysonCellInventory
                ? (DysonCellInventory<IAEItemStack>) mount.getInternal() : null;
    }

    private String interrupted(DysonWorkbenchOrders.Order order) {
        // A step that failed with no storage id cannot be reconciled, so the order is marked for
        // review; other failures stay pending for recover.
        if (order.inFlight != null && order.inFlight.cell.isEmpty())
            journal.change(order, DysonWorkbenchOrders.State.NEEDS_REVIEW);
        return status(order);
    }

    static String status(DysonWorkbenchOrders.Order order) {
        return status(order.state);
    }

    static String status(DysonWorkbenchOrders.State state) {
        // The strings are the results callers receive; PREPARED, EXTRACTING, OUTPUT_PENDING and
        // any other unlisted state all report "pending".
        switch (state) {
        case COMMITTED: return "committed";
        case ROLLED_BACK: return "refunded";
        case REFUND_PENDING: return "refund_pending";
        case NEEDS_REVIEW: return "review_status";
        case REVIEWED: return "review_resolved";
        default: return "pending";
        }
    }

    /**
     * One planned extraction from allocate; submit replays these in list order, and cell is null
     * for ordinary mounts.
     */
    private static final class Withdrawal {
        final IAEItemStack key;
        final IMEInventoryHandler<IAEItemStack> mount;
        final DysonCellInventory<IAEItemStack> cell;
        final DysonStorageAmount amount;

        Withdrawal(IAEItemStack key, IMEInventoryHandler<IAEItemStack> mount,
                DysonCellInventory<IAEItemStack> cell, DysonStorageAmount amount) {
            this.key = key;
            this.mount = mount;
            this.cell = cell;
            this.amount = amount;
        }
    }
}
