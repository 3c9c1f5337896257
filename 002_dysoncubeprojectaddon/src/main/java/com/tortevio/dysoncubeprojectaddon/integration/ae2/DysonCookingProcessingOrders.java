/*
 * Runs a player's cooking-processing order against an AE2 grid as a journaled sequence of stages.
 * `submit` checks a quote, records a PREPARED order in the journal and hands off to `resume`.
 * `resume` moves the order through its stages: acquire holds (PREPARED/ACQUIRING), settle the
 * input, energy and parallel accounts (COMMITTING or REFUNDING), then deliver output
 * (OUTPUT_PENDING). Every change is written to the journal before the next step reads it back, so
 * a call that fails or throws can be resumed later from the recorded stage. Protections recorded
 * in the journal keep holds on the machine, hub and output targets until the matching account is
 * confirmed settled; `releaseConfirmed` then lets them go.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingEnergyReservations;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputTransactions;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingParallelQuota;
import com.tortevio.dysoncubeprojectaddon.world.OreProcessingOrderJournal;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DysonCookingProcessingOrders {
    /**
     * Caps the number of output transfers in one `deliver` call. The counter check `transfers++ >=
     * 32` lets counts 0 to 31 through, so at most 32 transfers run before the loop stops and waits
     * for a later call.
     */
    private static final int MAX_OUTPUT_TRANSFERS = 32;

    private DysonCookingProcessingOrders() {
    }

    public static Result submit(
            ServerLevel level, IGrid grid, IActionSource actionSource, OreProcessingOrderJournal journal,
            Player player, UUID terminal, CookingProcessingMachineAdapter.Quote quote,
            IPatternDetails pattern) {
        // Any missing argument, a player in another level, a machine no longer active on this
        // grid, a pattern the grid no longer offers for the output, an unpowered network or an
        // out-of-date quote all give the same "stale" rejection, and nothing is written to the
        // journal.
        if (level == null || grid == null || actionSource == null || journal == null || player == null
                || player.level() != level || terminal == null || quote == null || pattern == null
                || !onGrid(quote.machine(), grid)
                || !visible(grid, pattern, quote.recipe().output())
                || !grid.getEnergyService().isNetworkPowered()
                || !quote.isReadyAndCurrent(quote.machine(), player, pattern)) {
            return Result.rejected("stale");
        }

        OreProcessingHubBlockEntity machine = quote.machine();
        CosmicMiningHubBlockEntity source = quote.state().source();
        var inputIdentity = quote.state().inventory().processingInputIdentity();
        var account = quote.state().parallelAccount();
        var hubAccount = source.localProcessingEnergyAccountId();
        // All three identities are stored in the order and later used to find the same inventory,
        // parallel account and hub again, so an order cannot be recorded without them.
        if (inputIdentity == null || account == null || hubAccount == null) {
            return Result.rejected("source");
        }

        // A random id per submission means a repeated submit creates a second order rather than
        // replaying the first.
        UUID id = UUID.randomUUID();
        var prepared = new OreProcessingOrderJournal.Order(
                id, player.getUUID(), terminal, machine.getLevel().dimension().location(),
                machine.getBlockPos().asLong(), account,
                source.getLevel().dimension().location(), source.getBlockPos().asLong(), inputIdentity,
                quote.recipe().recipeId(), BatchItemIdentity.token(quote.recipe().input()),
                BatchItemIdentity.token(quote.recipe().output()), quote.inputAmount(), quote.inputAmount(),
                quote.energyRequiredFe(), quote.outputAmount(), quote.outputAmount(),
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                OreProcessingOrderJournal.Stage.PREPARED, 0L, null, false, false, false, hubAccount);
        // If `prepare` throws but the id was still recorded, the caller gets that order's real
        // status. If nothing was recorded, the caller gets "busy" and nothing is resumed.
        try {
            journal.prepare(prepared);
        } catch (RuntimeException unavailable) {
            var current = journal.get(id);
            return current == null ? Result.rejected("busy") : result(current);
        }
        return resume(level, grid, actionSource, journal, player, terminal, id);
    }

    /**
     * Advances an owned order as far as it can go in one call. Each helper returns false when it
     * must wait, such as for an unloaded block or an unpowered grid, and the order keeps its stage
     * so the next call retries from there.
     */
    public static Result resume(
            ServerLevel level, IGrid grid, IActionSource source, OreProcessingOrderJournal journal,
            Player player, UUID terminal, UUID id) {
        if (!authorized(level, grid, source, journal, player, terminal, id)) {
            return Result.rejected("invalid");
        }
        var order = journal.get(id);
        if (order != null) {
            // Drops any holds whose accounts a previous pass already settled, before the stage
            // logic runs.
            releaseConfirmed(level, grid, journal, order);
        }
        order = journal.get(id);
        // Finished orders and orders awaiting review are only reported, never advanced.
        if (!order.stage().pending() || order.stage() == OreProcessingOrderJournal.Stage.NEEDS_REVIEW) {
            return result(order);
        }
        try {
            // The stage checks run in sequence and the order is re-read after each one, so one
            // call can go from PREPARED all the way to delivery when nothing blocks.
            if (order.stage() == OreProcessingOrderJournal.Stage.PREPARED) {
                journal.transition(id, OreProcessingOrderJournal.Stage.ACQUIRING);
                order = journal.get(id);
            }
            if (order.stage() == OreProcessingOrderJournal.Stage.ACQUIRING) {
                if (!acquire(level, grid, journal, player, order)) {
                    return result(journal.get(id));
                }
                order = journal.get(id);
            }
            if (order.stage() == OreProcessingOrderJournal.Stage.COMMITTING
                    || order.stage() == OreProcessingOrderJournal.Stage.REFUNDING) {
                if (!settle(level, grid, journal, order)) {
                    return result(journal.get(id));
                }
                order = journal.get(id);
            }
            if (order.stage() == OreProcessingOrderJournal.Stage.OUTPUT_PENDING) {
                return deliver(grid, source, journal, id);
            }
            return result(order);
        } catch (RuntimeException interrupted) {
            var current = journal.get(id);
            if (current != null && current.inFlight() != null
                    && !current.inFlight().exact() && !current.inFlight().settled()) {
                journal.markNeedsReview(id);
            }
            return result(journal.get(id));
        } finally {
            // Runs on every exit path, including early returns, so terminals see storage changes
            // made by this call.
            grid.getStorageService().invalidateCache();
        }
    }

    /**
     * Cancelling only redirects orders that have not reached COMMITTING. For later stages the call
     * behaves like `resume` and carries the order forward.
     */
    public static Result cancel(
            ServerLevel level, IGrid grid, IActionSource source, OreProcessingOrderJournal journal,
            Player player, UUID terminal, UUID id) {
        if (!authorized(level, grid, source, journal, player, terminal, id)) {
            return Result.rejected("invalid");
        }
        var order = journal.get(id);
        if (order.stage() == OreProcessingOrderJournal.Stage.PREPARED
                || order.stage() == OreProcessingOrderJournal.Stage.ACQUIRING) {
            journal.transition(id, OreProcessingOrderJournal.Stage.REFUNDING);
        }
        return resume(level, grid, source, journal, player, terminal, id);
    }

    /**
     * Compares the node owner by identity, so a replacement block entity at the same position does
     * not count until its own node is on this grid.
     */
    static boolean onGrid(OreProcessingHubBlockEntity machine, IGrid grid) {
        if (machine == null || grid == null || machine.isRemoved()) {
            return false;
        }
        for (IGridNode node : grid.getNodes()) {
            if (node.isActive() && node.isOnline() && node.getGrid() == grid
                    && node.getOwner() == machine) {
                return true;
            }
        }
        return false;
    }

    /**
     * A pattern counts as still visible when the grid returns the same object, or one of the same
     * class with an equal definition. This handles patterns rebuilt by the grid.
     */
    private static boolean visible(IGrid grid, IPatternDetails pattern, AEItemKey output) {
        return grid.getCraftingService().getCraftingFor(output).stream()
                .anyMatch(current -> current == pattern
                        || current.getClass() == pattern.getClass()
                        && current.getDefinition().equals(pattern.getDefinition()));
    }

    /**
     * Returns false only when it must wait with the stage unchanged. Returns true once it has
     * moved the order to REFUNDING or COMMITTING, or when the input receipt check flags it for
     * review (which returns false). Acquisition order is parallel slot, then energy reservation
     * and debit, then input debit, so any failure part way through leaves earlier holds for
     * `settle` to refund.
     */
    private static boolean acquire(
            ServerLevel level, IGrid grid, OreProcessingOrderJournal journal, Player player,
            OreProcessingOrderJournal.Order order) {
        OreProcessingHubBlockEntity machine = machine(level, order);
        CosmicMiningHubBlockEntity hub = hub(level, order);
        if (machine == null || hub == null || !onGrid(machine, grid)
                || !grid.getEnergyService().isNetworkPowered()) {
            return false;
        }
        // Recipe, costs or pattern have changed since the quote, so the order is refunded rather
        // than run on new terms.
        if (!currentTerms(grid, player, machine, hub, order)) {
            journal.transition(order.id(), OreProcessingOrderJournal.Stage.REFUNDING);
            return true;
        }
        AEItemKey input = BatchItemIdentity.resolve(order.input());
        OreProcessingInputInventory inventory = input(machine, hub, order);
        if (inventory == null || input == null) {
            return false;
        }
        // Protections are recorded before the retain calls with `true`, so if the process stops
        // between the two, a later `releaseConfirmed` pass still knows to undo those retains.
        journal.protectSources(order.id());
        if (!machine.retainCookingInput(
                order.parallelAccount(), order.inputIdentity(), order.inputTransaction(), hub, true)
                || !hub.retainProcessingEnergyReservation(order.energyReservation(), true)
                || !machine.retainCookingParallel(
                        order.parallelAccount(), order.parallelReservation(), true)) {
            journal.transition(order.id(), OreProcessingOrderJournal.Stage.REFUNDING);
            return true;
        }

        // A receipt left by an earlier attempt must match this order's input and amount and be
        // DEBITED. Any other existing receipt means the stored state disagrees with the journal,
        // so the order goes to review.
        var inputReceipt = inventory.processingInputReceipt(order.inputTransaction());
        if (inputReceipt != null && (!inputReceipt.input().equals(order.input())
                || !inputReceipt.amount().equals(order.inputAmount())
                || inputReceipt.state() != OreProcessingInputTransactions.State.DEBITED)) {
            journal.markNeedsReview(order.id());
            return false;
        }
        if (!machine.reserveCookingParallel(
                order.parallelAccount(), order.parallelReservation(), player, input.getItem(),
                order.recipe(), order.operations().toFluxValue())) {
            journal.transition(order.id(), OreProcessingOrderJournal.Stage.REFUNDING);
            return true;
        }
        if (!hub.prepareOreProcessingEnergy(
                order.energyReservation(), order.energyAmount().toFluxValue())) {
            journal.transition(order.id(), OreProcessingOrderJournal.Stage.REFUNDING);
            return true;
        }
        var energy = hub.applyOreProcessingEnergyReservation(
                order.energyReservation(), OreProcessingInputTransactions.Action.DEBIT);
        if (energy.phase() == OreProcessingEnergyReservations.Phase.REFUNDING
                || energy.phase() == OreProcessingEnergyReservations.Phase.REFUNDED) {
            journal.transition(order.id(), OreProcessingOrderJournal.Stage.REFUNDING);
            return true;
        }
        // Energy that is neither reserved nor refunding is not available yet, so acquisition
        // pauses and retries.
        if (!energy.reserved()) {
            return false;
        }
        if (!machine.applyCookingInput(
                order.parallelAccount(), order.inputIdentity(), order.inputTransaction(), hub,
                order.input(), order.inputAmount().toFluxValue(),
                OreProcessingInputTransactions.Action.DEBIT)) {
            journal.transition(order.id(), OreProcessingOrderJournal.Stage.REFUNDING);
            return true;
        }
        journal.transition(order.id(), OreProcessingOrderJournal.Stage.COMMITTING);
        return true;
    }

    /**
     * Recomputes the batch from the machine's current state and compares each journaled value. For
     * example, the stored energy must equal `energyCost(inputAmount)` and the stored output must
     * equal `outputAmount(inputAmount, per-craft count)` as computed now. The grid must also still
     * hold a pattern that verifies for this recipe with the same input and output keys.
     */
    private static boolean currentTerms(
            IGrid grid, Player player, OreProcessingHubBlockEntity machine,
            CosmicMiningHubBlockEntity hub, OreProcessingOrderJournal.Order order) {
        AEItemKey input = BatchItemIdentity.resolve(order.input());
        AEItemKey output = BatchItemIdentity.resolve(order.output());
        if (!BatchItemIdentity.isSupportedOutput(input)
                || !BatchItemIdentity.isSupportedOutput(output)) {
            return false;
        }
        var state = machine.previewCookingBatch(player, input.getItem(), order.recipe());
        if (state == null || state.source() != hub
                || !order.recipe().equals(state.recipe().id())
                || !order.inputIdentity().equals(state.inventory().processingInputIdentity())
                || !order.energyAmount().equals(CraftingQuantity.from(
                        state.terms().energyCost(order.inputAmount().toFluxValue())))
                || !order.outputAmount().equals(CraftingQuantity.from(state.terms().outputAmount(
                        order.inputAmount().toFluxValue(), state.output().getCount())))) {
            return false;
        }
        return grid.getCraftingService().getCraftingFor(output).stream().anyMatch(pattern -> {
            var verified = CookingProcessingPatternAdmission.verify(
                    pattern, (ServerLevel) machine.getLevel(), order.recipe());
            return verified != null && verified.input().equals(input) && verified.output().equals(output);
        });
    }

    /**
     * Settles input, energy and parallel in that fixed order. Accounts already marked settled are
     * skipped, so a retry resumes at the first unsettled one. With REFUND, a missing receipt or
     * reservation means nothing was taken and the account is confirmed anyway. With COMPLETE, the
     * same case stalls settlement.
     */
    private static boolean settle(
            ServerLevel level, IGrid grid, OreProcessingOrderJournal journal,
            OreProcessingOrderJournal.Order initial) {
        boolean refund = initial.stage() == OreProcessingOrderJournal.Stage.REFUNDING;
        OreProcessingInputTransactions.Action action = refund
                ? OreProcessingInputTransactions.Action.REFUND
                : OreProcessingInputTransactions.Action.COMPLETE;
        var order = initial;
        OreProcessingHubBlockEntity machine = machine(level, order);
        CosmicMiningHubBlockEntity hub = hub(level, order);
        journal.protectSources(order.id());

        if (!order.inputSettled()) {
            OreProcessingInputInventory inventory = input(machine, hub, order);
            if (inventory == null) {
                return false;
            }
            var receipt = inventory.processingInputReceipt(order.inputTransaction());
            if (receipt != null) {
                if (!receipt.input().equals(order.input())
                        || !receipt.amount().equals(order.inputAmount())
                        || machine == null
                        || !machine.retainCookingInput(order.parallelAccount(), order.inputIdentity(),
                                order.inputTransaction(), hub, true)
                        || !machine.applyCookingInput(order.parallelAccount(), order.inputIdentity(),
                                order.inputTransaction(), hub, order.input(),
                                order.inputAmount().toFluxValue(), action)) {
                    return false;
                }
            } else if (!refund) {
                return false;
            }
            // The account is confirmed in the journal first, then its hold is released. A crash
            // between the two leaves a protection that a later `releaseConfirmed` can still clear.
            journal.confirmSettlement(order.id(), "input");
            order = journal.get(order.id());
            releaseConfirmed(level, grid, journal, order);
        }

        if (!order.energySettled()) {
            if (hub == null) {
                return false;
            }
            var reservation = hub.processingEnergyReservation(order.energyReservation());
            if (reservation != null) {
                if (!reservation.amount().equals(order.energyAmount())) {
                    return false;
                }
                if (!hub.retainProcessingEnergyReservation(order.energyReservation(), true)) {
                    return false;
                }
                var settlement = hub.applyOreProcessingEnergyReservation(order.energyReservation(), action);
                // The settlement counts only if it reports no block and ends in the phase that
                // matches the action: REFUNDED for a refund, COMPLETED for a completion.
                if (settlement.blocked() != OreProcessingEnergyReservations.Blocked.NONE
                        || settlement.phase() != (refund
                                ? OreProcessingEnergyReservations.Phase.REFUNDED
                                : OreProcessingEnergyReservations.Phase.COMPLETED)) {
                    return false;
                }
            } else if (!refund) {
                return false;
            }
            journal.confirmSettlement(order.id(), "energy");
            order = journal.get(order.id());
            releaseConfirmed(level, grid, journal, order);
        }

        if (!order.parallelSettled()) {
            if (machine == null) {
                return false;
            }
            OreProcessingParallelQuota.Receipt receipt = machine.cookingParallelReceipt(
                    order.parallelAccount(), order.parallelReservation());
            if (receipt != null) {
                if (!receipt.amount().equals(order.operations())
                        || !machine.retainCookingParallel(
                                order.parallelAccount(), order.parallelReservation(), true)
                        || (refund
                                ? !machine.refundCookingParallel(
                                        order.parallelAccount(), order.parallelReservation())
                                : !machine.completeCookingParallel(order.parallelAccount(),
                                        order.parallelReservation(), order.input(),
                                        order.energyAmount().toFluxValue()))) {
                    return false;
                }
            } else if (!refund) {
                return false;
            }
            journal.confirmSettlement(order.id(), "parallel");
            releaseConfirmed(level, grid, journal, journal.get(order.id()));
        }

        // The order reaches REFUNDED or OUTPUT_PENDING only after all three accounts are
        // confirmed, because each unsettled branch above returns false first.
        journal.transition(order.id(), refund
                ? OreProcessingOrderJournal.Stage.REFUNDED
                : OreProcessingOrderJournal.Stage.OUTPUT_PENDING);
        return true;
    }

    /**
     * Moves the remaining output into network targets one journaled transfer at a time. It returns
     * without change when the order is not OUTPUT_PENDING, the network is unpowered or the output
     * key is unsupported.
     */
    static Result deliver(
            IGrid grid, IActionSource source, OreProcessingOrderJournal journal, UUID id) {
        var order = journal.get(id);
        if (order == null || order.stage() != OreProcessingOrderJournal.Stage.OUTPUT_PENDING
                || !grid.getEnergyService().isNetworkPowered()) {
            return result(order);
        }
        AEItemKey key = BatchItemIdentity.resolve(order.output());
        if (!BatchItemIdentity.isSupportedOutput(key)) {
            return result(order);
        }
        // A transfer left in flight by an earlier call is resolved before any new one starts, so
        // each order has at most one open transfer.
        if (order.inFlight() != null && !recoverOutput(grid, source, journal, order, key)) {
            return result(journal.get(id));
        }
        order = journal.get(id);
        if (order.stage() != OreProcessingOrderJournal.Stage.OUTPUT_PENDING) {
            return result(order);
        }

        List<DysonProcessingNetworkOutput.Target> targets = DysonProcessingNetworkOutput.targets(
                grid, source, key, order.remainingOutput());
        int transfers = 0;
        for (var target : targets) {
            // The order is re-read on each pass because `settleOutput` and `recoverOutput` may
            // change the stage or leave a transfer open, either of which stops the loop.
            order = journal.get(id);
            if (order.stage() != OreProcessingOrderJournal.Stage.OUTPUT_PENDING
                    || order.inFlight() != null || transfers++ >= MAX_OUTPUT_TRANSFERS) {
                break;
            }
            // An exact target from an earlier transfer still holds an output protection, so no new
            // transfer starts until that protection is released.
            var protection = journal.protection(id);
            if (protection != null && protection.output() != null) {
                break;
            }
            CraftingQuantity amount = order.remainingOutput().min(target.amount());
            if (amount.isZero()) {
                break;
            }
            // The transfer is journaled before any items move, so an interruption leaves a record
            // that `recoverOutput` or the review path can resolve.
            journal.startOutput(id, target.locator(), order.output(), amount, target.inventory() != null);
            order = journal.get(id);
            CraftingQuantity accepted;
            // Exact targets accept all or nothing: a true result credits the whole amount, a false
            // result credits zero. Ordinary targets may take part, and the returned quantity is
            // recorded.
            if (target.inventory() != null) {
                boolean exact = DysonProcessingNetworkOutput.applyExact(target, order.inFlight().id(),
                        key, amount, source, false);
                accepted = exact ? amount : CraftingQuantity.zero();
            } else {
                accepted = DysonProcessingNetworkOutput.applyOrdinary(
                        grid, new DysonProcessingNetworkOutput.Target(
                                "", target.mount(), amount, null), key, source);
            }
            journal.settleOutput(id, accepted);
            if (!recoverOutput(grid, source, journal, journal.get(id), key)) {
                break;
            }
        }
        return result(journal.get(id));
    }

    /**
     * Returns true when the open transfer is fully resolved or none exists, and false when it must
     * wait or was sent to review. An ordinary transfer that never settled has an unknown outcome,
     * so it goes to review. A settled one is simply acknowledged.
     */
    private static boolean recoverOutput(
            IGrid grid, IActionSource source, OreProcessingOrderJournal journal,
            OreProcessingOrderJournal.Order order, AEItemKey key) {
        var transfer = order.inFlight();
        if (transfer == null) {
            return true;
        }
        if (!transfer.exact()) {
            if (!transfer.settled()) {
                journal.markNeedsReview(order.id());
                return false;
            }
            journal.acknowledgeOutput(order.id(), transfer.id());
            return true;
        }
        var target = DysonProcessingNetworkOutput.exactTarget(
                grid, transfer.locator(), transfer.amount());
        if (target == null) {
            return false;
        }
        // An unsettled exact transfer is replayed under its own transfer id and then recorded as
        // fully accepted.
        if (!transfer.settled()) {
            if (!DysonProcessingNetworkOutput.applyExact(
                    target, transfer.id(), key, transfer.amount(), source, false)) {
                return false;
            }
            journal.settleOutput(order.id(), transfer.amount());
            transfer = journal.get(order.id()).inFlight();
        }
        // When anything was accepted, a second `applyExact` call with the final flag set must also
        // succeed before the transfer is acknowledged.
        if (!transfer.accepted().isZero() && !DysonProcessingNetworkOutput.applyExact(
                target, transfer.id(), key, transfer.amount(), source, true)) {
            return false;
        }
        journal.acknowledgeOutput(order.id(), transfer.id());
        // The output protection is dropped only when the target confirms it released the hold for
        // this transfer id. Otherwise a later `releaseConfirmed` pass retries.
        if (DysonProcessingNetworkOutput.releaseExact(target, transfer.id())) {
            journal.releaseProtection(order.id(), "output");
        }
        return true;
    }

    /**
     * Sweeps every protected order for one owner and terminal, releasing any holds whose accounts
     * are already settled.
     */
    static void releaseConfirmed(
            ServerLevel level, IGrid grid, OreProcessingOrderJournal journal,
            UUID owner, UUID terminal) {
        for (var order : journal.protectedOrders(owner, terminal)) {
            releaseConfirmed(level, grid, journal, order);
        }
    }

    private static void releaseConfirmed(
            ServerLevel level, IGrid grid, OreProcessingOrderJournal journal,
            OreProcessingOrderJournal.Order order) {
        var protection = journal.protection(order.id());
        if (protection == null) {
            return;
        }
        // Proceed as soon as any one protected account has been settled.
        if (!(protection.input() && order.inputSettled() || protection.energy() && order.energySettled()
                || protection.parallel() && order.parallelSettled()
                || protection.output() != null && order.inFlight() == null)) {
            return;
        }
        OreProcessingHubBlockEntity machine = machine(level, order);
        CosmicMiningHubBlockEntity hub = hub(level, order);
        // Each hold is released only when it is both protected and settled. A missing machine or
        // hub leaves the protection in place for a later pass.
        if (protection.input() && order.inputSettled() && machine != null) {
            release(journal, order.id(), "input", () -> machine.retainCookingInput(
                    order.parallelAccount(), order.inputIdentity(), order.inputTransaction(),
                    hub, false));
        }
        if (protection.energy() && order.energySettled() && hub != null) {
            release(journal, order.id(), "energy", () -> hub.retainProcessingEnergyReservation(
                    order.energyReservation(), false));
        }
        if (protection.parallel() && order.parallelSettled() && machine != null) {
            release(journal, order.id(), "parallel", () -> machine.retainCookingParallel(
                    order.parallelAccount(), order.parallelReservation(), false));
        }
        if (protection.output() != null && order.inFlight() == null) {
            var transfer = protection.output();
            var target = DysonProcessingNetworkOutput.exactTarget(grid, transfer.locator(), transfer.amount());
            if (target != null) {
                release(journal, order.id(), "output", () ->
                        DysonProcessingNetworkOutput.releaseExact(target, transfer.id()));
            }
        }
    }

    /**
     * Clears the journal protection only when the release action returns true.
     */
    private static void release(
            OreProcessingOrderJournal journal, UUID id, String account,
            BooleanSupplier action) {
        try {
            if (action.getAsBoolean()) {
                journal.releaseProtection(id, account);
            }
        } catch (RuntimeException ignored) {
            // The protection stays in place, so a later pass can retry the release.
        }
    }

    /**
     * Null when the machine was not found, which the callers treat as a reason to wait.
     */
    private static OreProcessingInputInventory input(
            OreProcessingHubBlockEntity machine, CosmicMiningHubBlockEntity hub,
            OreProcessingOrderJournal.Order order) {
        return machine == null ? null : machine.cookingInputInventory(
                order.parallelAccount(), order.inputIdentity(), hub);
    }

    /**
     * The block must be loaded and still carry the order's parallel account id, so a different
     * machine placed at the same position is ignored.
     */
    private static OreProcessingHubBlockEntity machine(
            ServerLevel level, OreProcessingOrderJournal.Order order) {
        var loaded = loaded(level, order.machineDimension(), order.machinePosition());
        return loaded instanceof OreProcessingHubBlockEntity machine
                && order.parallelAccount().equals(machine.cookingParallelAccountId())
                ? machine : null;
    }

    private static CosmicMiningHubBlockEntity hub(
            ServerLevel level, OreProcessingOrderJournal.Order order) {
        var loaded = loaded(level, order.hubDimension(), order.hubPosition());
        return loaded instanceof CosmicMiningHubBlockEntity hub
                && order.hubAccount().equals(hub.localProcessingEnergyAccountId())
                ? hub : null;
    }

    /**
     * Does not load chunks: returns null for an unknown dimension or an unloaded chunk, and
     * callers then wait.
     */
    private static BlockEntity loaded(
            ServerLevel level, ResourceLocation dimension, long position) {
        var target = level.getServer().getLevel(ResourceKey.create(
                Registries.DIMENSION, dimension));
        var blockPos = BlockPos.of(position);
        return target == null || !target.hasChunkAt(blockPos) ? null : target.getBlockEntity(blockPos);
    }

    /**
     * Only the player who owns the order, using the terminal it was submitted from, may resume or
     * cancel it.
     */
    private static boolean authorized(
            ServerLevel level, IGrid grid, IActionSource source, OreProcessingOrderJournal journal,
            Player player, UUID terminal, UUID id) {
        if (level == null || grid == null || source == null || journal == null
                || player == null || player.level() != level || terminal == null || id == null) {
            return false;
        }
        var order = journal.get(id);
        return order != null && order.owner().equals(player.getUUID())
                && order.terminal().equals(terminal);
    }

    private static Result result(OreProcessingOrderJournal.Order order) {
        if (order == null) {
            return Result.rejected("invalid");
        }
        // PREPARED, ACQUIRING, COMMITTING and any other stage not listed fall under the default
        // and report "pending".
        String status = switch (order.stage()) {
            case REFUNDING -> "refund_pending";
            case REFUNDED -> "refunded";
            case OUTPUT_PENDING -> "output_pending";
            case DELIVERED -> "delivered";
            case NEEDS_REVIEW -> "review";
            case MANUALLY_RESOLVED -> "review_resolved";
            default -> "pending";
        };
        return new Result(status, order.id());
    }

    public record Result(String status, UUID id) {
        /**
         * Rejections carry no order id, so callers can tell them apart from statuses of a
         * journaled order.
         */
        static Result rejected(String status) {
            return new Result(status, null);
        }
    }
}
