/*
 * Keeps a per-server record of ore processing orders as world saved data, so each order's progress
 * survives restarts. An order is added through prepare, moves through the stages that allows
 * permits, records confirmation of its input, energy and parallel accounts, and then sends its
 * output in one or more numbered transfers that are started, settled and acknowledged in that
 * order. Beside the orders, a protection map marks accounts and exact output transfers whose
 * receipts must not yet be released, and finished orders that carry protection are kept out of
 * trimming. Every Order and Transfer checks its own consistency when built, and load applies the
 * same checks to stored NBT. If stored data fails any of them, the journal becomes read-only and
 * writes back the unreadable tag as it was.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.BigNumberNbt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-level saved state for ore processing orders.
 */
public final class OreProcessingOrderJournal extends SavedData {
    /**
     * Cap on orders in a pending stage; prepare refuses new orders at this count, and load rejects
     * stored data above it.
     */
    public static final int MAX_PENDING = 1024;
    /**
     * Cap on finished orders without protection; trimFinished drops the oldest of them past this
     * count, and load rejects stored data above it.
     */
    public static final int MAX_FINISHED = 1024;
    /**
     * Cap on protection entries, enforced by requireProtectionCapacity when a new order gains
     * protection and by load.
     */
    public static final int MAX_PROTECTED = 1024;

    private static final String DATA_ID = "dyson_ore_processing_order_journal";
    private static final int SCHEMA = 1;
    /**
     * Upper bound on the stored order list, 1024 + 1024 + 1024 = 3072, since protected finished
     * orders are counted apart from the finished cap.
     */
    private static final int MAX_ORDERS = MAX_PENDING + MAX_FINISHED + MAX_PROTECTED;
    private static final int MAX_RESOURCE_ID_LENGTH = 4096;
    private static final int MAX_LOCATOR_LENGTH = 256;
    /**
     * The exact key set a stored order may have: 27 names, of which only inFlight is optional, so
     * readOrder accepts either 27 or 26 keys and no other names.
     */
    private static final Set<String> ORDER_FIELDS = Set.of(
            "id", "owner", "terminal", "machineDimension", "machinePosition",
            "parallelAccount", "hubDimension", "hubPosition", "inputIdentity",
            "recipe", "input", "output", "operations", "inputAmount",
            "energyAmount", "outputAmount", "remainingOutput", "inputTransaction",
            "energyReservation", "parallelReservation", "stage",
            "deliveryOperation", "inFlight", "inputSettled", "energySettled",
            "parallelSettled", "hubAccount");

    /**
     * Insertion order matters: store moves each newly finished order to the end, so iteration runs
     * from oldest to newest finished order and trimFinished removes the oldest first.
     */
    private final Map<UUID, Order> orders = new LinkedHashMap<>();
    /**
     * Holds an entry only while at least one flag is set or an output transfer is held; an entry
     * that becomes empty is removed rather than kept.
     */
    private final Map<UUID, ReceiptProtection> protections = new LinkedHashMap<>();
    @Nullable
    private CompoundTag unreadable;

    /**
     * Lifecycle of an order; the legal moves between stages are listed in allows.
     */
    public enum Stage {
        PREPARED, ACQUIRING, COMMITTING, OUTPUT_PENDING, DELIVERED,
        REFUNDED, NEEDS_REVIEW, MANUALLY_RESOLVED, REFUNDING;

        /**
         * NEEDS_REVIEW and REFUNDING count as pending, so such orders still take a pending slot
         * and are never trimmed.
         */
        public boolean pending() {
            return switch (this) {
                case PREPARED, ACQUIRING, COMMITTING, OUTPUT_PENDING,
                        NEEDS_REVIEW, REFUNDING -> true;
                case DELIVERED, REFUNDED, MANUALLY_RESOLVED -> false;
            };
        }

        /**
         * DELIVERED, REFUNDED and MANUALLY_RESOLVED are the finished stages, and no stage leaves
         * any of them.
         */
        public boolean finished() {
            return !pending();
        }
    }

    /**
     * Immutable snapshot of one order; each change builds a new instance through copy, which runs
     * every check below again.
     */
    public record Order(
            UUID id, UUID owner, UUID terminal,
            ResourceLocation machineDimension, long machinePosition,
            UUID parallelAccount, ResourceLocation hubDimension, long hubPosition,
            UUID inputIdentity, ResourceLocation recipe, ResourceLocation input,
            ResourceLocation output, CraftingQuantity operations,
            CraftingQuantity inputAmount, CraftingQuantity energyAmount,
            CraftingQuantity outputAmount, CraftingQuantity remainingOutput,
            UUID inputTransaction, UUID energyReservation,
            UUID parallelReservation, Stage stage, long deliveryOperation,
            @Nullable Transfer inFlight, boolean inputSettled,
            boolean energySettled, boolean parallelSettled,
            UUID hubAccount) {
        public Order {
            requireId(id, "id");
            requireId(owner, "owner");
            requireId(terminal, "terminal");
            requireId(parallelAccount, "parallelAccount");
            requireId(inputIdentity, "inputIdentity");
            requireId(inputTransaction, "inputTransaction");
            requireId(energyReservation, "energyReservation");
            requireId(parallelReservation, "parallelReservation");
            requireId(hubAccount, "hubAccount");
            Objects.requireNonNull(machineDimension, "machineDimension");
            Objects.requireNonNull(hubDimension, "hubDimension");
            Objects.requireNonNull(recipe, "recipe");
            Objects.requireNonNull(input, "input");
            Objects.requireNonNull(output, "output");
            // These calls are used only as a check: a location whose text form is not a canonical
            // namespace:path of at most 4096 characters throws the journal's NBT exception.
            readResourceLocation(machineDimension.toString());
            readResourceLocation(hubDimension.toString());
            readResourceLocation(recipe.toString());
            readResourceLocation(input.toString());
            readResourceLocation(output.toString());
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(remainingOutput, "remainingOutput");
            requireQuantity(operations, false, "operations");
            requireQuantity(inputAmount, false, "inputAmount");
            requireQuantity(energyAmount, true, "energyAmount");
            requireQuantity(outputAmount, false, "outputAmount");
            requireQuantity(remainingOutput, true, "remainingOutput");
            // Stages in which no output may have left yet; REFUNDED is listed because a refunded
            // order never delivers.
            var beforeOutput = stage == Stage.PREPARED
                    || stage == Stage.ACQUIRING
                    || stage == Stage.COMMITTING
                    || stage == Stage.REFUNDING || stage == Stage.REFUNDED;
            // Rules for the order's counters: deliveryOperation counts acknowledged transfers.
            // While it is 0, remainingOutput must equal outputAmount; any delivery needs all three
            // accounts settled; PREPARED and ACQUIRING have nothing settled; only DELIVERED may
            // have zero remaining, and it must have delivered at least once. A transfer may be in
            // flight only in OUTPUT_PENDING or NEEDS_REVIEW. For example, outputAmount 10 after
            // one acknowledged transfer of 4 is OUTPUT_PENDING with remaining 6 and
            // deliveryOperation 1, and after a second transfer of 6 it is DELIVERED with remaining
            // 0 and deliveryOperation 2.
            if (deliveryOperation < 0
                    || remainingOutput.compareTo(outputAmount) > 0
                    || beforeOutput && (deliveryOperation != 0
                    || !remainingOutput.equals(outputAmount))
                    || deliveryOperation == 0
                    && !remainingOutput.equals(outputAmount)
                    || deliveryOperation > 0
                    && (!inputSettled || !energySettled || !parallelSettled)
                    || (stage == Stage.PREPARED || stage == Stage.ACQUIRING)
                    && (inputSettled || energySettled || parallelSettled)
                    || (stage == Stage.OUTPUT_PENDING
                    || stage == Stage.DELIVERED || stage == Stage.REFUNDED)
                    && (!inputSettled || !energySettled || !parallelSettled)
                    || stage == Stage.DELIVERED
                    && (!remainingOutput.isZero() || deliveryOperation == 0)
                    || stage != Stage.DELIVERED
                    && remainingOutput.isZero()
                    || stage == Stage.OUTPUT_PENDING
                    && inFlight == null
                    && remainingOutput.isZero()
                    || stage == Stage.REFUNDED && inFlight != null
                    || stage.finished() && inFlight != null
                    || inFlight != null
                    && stage != Stage.OUTPUT_PENDING
                    && stage != Stage.NEEDS_REVIEW) {
                throw new IllegalArgumentException(
                        "inconsistent ore processing order state");
            }
            // An in-flight transfer must carry the id derived from this order and its current
            // operation number, carry the order's output item, and send no more than what remains.
            // A settled non-exact acceptance must also lower remainingOutput when subtracted.
            if (inFlight != null && (!inFlight.id().equals(
                    transferId(id, deliveryOperation))
                    || !inFlight.item().equals(output)
                    || !inputSettled || !energySettled || !parallelSettled
                    || inFlight.amount().compareTo(remainingOutput) > 0
                    || !inFlight.exact() && inFlight.settled()
                    && !inFlight.accepted().isZero()
                    && remainingOutput.subtract(
                    inFlight.accepted()).compareTo(remainingOutput) >= 0)) {
                throw new IllegalArgumentException(
                        "output transfer does not match its order operation");
            }
        }
    }

    /**
     * One output transfer attempt: amount is what was sent, accepted what the receiver took once
     * settled, and exact says whether only all or nothing may be accepted.
     */
    public record Transfer(
            UUID id, String locator, ResourceLocation item,
            CraftingQuantity amount, boolean exact, boolean settled,
            CraftingQuantity accepted) {
        public Transfer {
            requireId(id, "id");
            Objects.requireNonNull(locator, "locator");
            Objects.requireNonNull(item, "item");
            Objects.requireNonNull(amount, "amount");
            Objects.requireNonNull(accepted, "accepted");
            readResourceLocation(item.toString());
            requireQuantity(amount, false, "transfer amount");
            requireQuantity(accepted, true, "accepted amount");
            // Acceptance stays at zero until the transfer is settled and never exceeds amount; an
            // exact transfer of 5 may settle with 0 or 5, never 3.
            if (locator.length() > MAX_LOCATOR_LENGTH
                    || accepted.compareTo(amount) > 0
                    || (!settled && !accepted.isZero())
                    || (exact && !accepted.isZero()
                    && !accepted.equals(amount))) {
                throw new IllegalArgumentException(
                        "invalid ore processing output transfer");
            }
            // Runs after the checks above, so the locator is known to be non-null and at most 256
            // characters long.
            validateLocator(locator, exact);
        }
    }

    /**
     * Marks which of an order's source accounts are still protected, plus the exact output
     * transfer whose receipt is held until releaseProtection clears it.
     */
    public record ReceiptProtection(boolean input, boolean energy,
                                    boolean parallel, @Nullable Transfer output) {
        private boolean empty() {
            return !input && !energy && !parallel && output == null;
        }
    }

    /**
     * The journal is always taken from the overworld's data storage, so every dimension of a
     * server shares one instance; load runs when stored data exists, and an empty journal is
     * created otherwise.
     */
    public static OreProcessingOrderJournal get(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(
                        OreProcessingOrderJournal::load,
                        OreProcessingOrderJournal::new, DATA_ID);
    }

    /**
     * Turns false for good once load has failed, because nothing resets unreadable.
     */
    public synchronized boolean isWritable() {
        return unreadable == null;
    }

    @Nullable
    public synchronized Order get(UUID id) {
        // A null id returns null rather than throwing, unlike the mutators, which go through
        // requireOrder.
        return unreadable == null && id != null ? orders.get(id) : null;
    }

    /**
     * Returns this owner's pending orders on this terminal in insertion order; a null owner or
     * terminal, or an unreadable journal, gives an empty list.
     */
    public synchronized List<Order> pending(UUID owner, UUID terminal) {
        if (unreadable != null || owner == null || terminal == null) {
            return List.of();
        }
        return orders.values().stream()
                .filter(order -> order.owner().equals(owner)
                        && order.terminal().equals(terminal)
                        && order.stage().pending())
                .toList();
    }

    /**
     * Selects by protection entry rather than by stage, so finished orders still holding
     * protection are included too.
     */
    public synchronized List<Order> protectedOrders(
            UUID owner, UUID terminal) {
        if (unreadable != null || owner == null || terminal == null) {
            return List.of();
        }
        return orders.values().stream()
                .filter(order -> order.owner().equals(owner)
                        && order.terminal().equals(terminal)
                        && protections.containsKey(order.id()))
                .toList();
    }

    @Nullable
    public synchronized ReceiptProtection protection(UUID id) {
        return unreadable == null ? protections.get(id) : null;
    }

    /**
     * Protects every source receipt that is not yet settled in this journal.
     */
    public synchronized void protectSources(UUID id) {
        // Allowed only in ACQUIRING, COMMITTING or REFUNDING; the exception reports ACQUIRING as
        // the target stage.
        requireWritable();
        var order = requireOrder(id);
        if (order.stage() != Stage.ACQUIRING
                && order.stage() != Stage.COMMITTING
                && order.stage() != Stage.REFUNDING) {
            throw invalidTransition(order.stage(), Stage.ACQUIRING);
        }
        var current = protections.get(id);
        // Each flag is set when the account is still unsettled or was already protected, so
        // protection is only added here and never dropped. For example, with input settled, energy
        // and parallel unsettled and no entry yet, the result is (false, true, true, no output).
        var updated = new ReceiptProtection(
                !order.inputSettled() || current != null && current.input(),
                !order.energySettled() || current != null && current.energy(),
                !order.parallelSettled() || current != null && current.parallel(),
                current == null ? null : current.output());
        if (!updated.empty()) {
            // The capacity check only bites when this order has no entry yet; replacing an
            // existing entry never grows the map.
            requireProtectionCapacity(id);
            protections.put(id, updated);
        } else {
            protections.remove(id);
        }
        setDirty();
    }

    /**
     * Releases one protected account once the journal has confirmed it; the
     * output protection is released only when no transfer is in flight.
     */
    public synchronized void releaseProtection(UUID id, String account) {
        // An order without protection returns at once, before the account name is examined, so an
        // unknown name passes silently in that case.
        requireWritable();
        var order = requireOrder(id);
        var current = protections.get(id);
        if (current == null) {
            return;
        }
        // Switching on a null account throws NullPointerException.
        var updated = switch (account) {
            case "input" -> {
                if (!order.inputSettled()) {
                    throw new IllegalStateException("input is not confirmed");
                }
                yield new ReceiptProtection(false, current.energy(),
                        current.parallel(), current.output());
            }
            case "energy" -> {
                if (!order.energySettled()) {
                    throw new IllegalStateException("energy is not confirmed");
                }
                yield new ReceiptProtection(current.input(), false,
                        current.parallel(), current.output());
            }
            case "parallel" -> {
                if (!order.parallelSettled()) {
                    throw new IllegalStateException("parallel is not confirmed");
                }
                yield new ReceiptProtection(current.input(), current.energy(),
                        false, current.output());
            }
            // Output protection can be dropped only once no transfer is in flight, that is, after
            // acknowledgeOutput or resolveReview.
            case "output" -> {
                if (order.inFlight() != null) {
                    throw new IllegalStateException("output is not acknowledged");
                }
                yield new ReceiptProtection(current.input(), current.energy(),
                        current.parallel(), null);
            }
            default -> throw new IllegalArgumentException(
                    "unknown protected account");
        };
        if (updated.empty()) {
            protections.remove(id);
        } else {
            protections.put(id, updated);
        }
        // The order itself is unchanged, but store is used rather than setDirty so that a finished
        // order which has just lost its protection is counted by trimFinished again.
        store(order);
    }

    public synchronized Order prepare(Order order) {
        requireWritable();
        Objects.requireNonNull(order, "order");
        // A new order must be PREPARED with nothing settled, nothing delivered and no transfer,
        // which is the state the Order checks allow for PREPARED.
        if (order.stage() != Stage.PREPARED
                || order.deliveryOperation() != 0 || order.inFlight() != null
                || !order.remainingOutput().equals(order.outputAmount())
                || order.inputSettled() || order.energySettled()
                || order.parallelSettled()) {
            throw new IllegalArgumentException(
                    "new orders must be unsettled PREPARED orders");
        }
        var old = orders.get(order.id());
        if (old != null) {
            // A retry with the same id and the same request returns the stored order even if it
            // has moved past PREPARED. A finished order or a different request under that id is
            // refused, so an id is never reused.
            if (old.stage().pending() && sameRequest(old, order)) {
                setDirty();
                return old;
            }
            throw new IllegalArgumentException(
                    "order ID already belongs to another or finished order");
        }
        // Duplicate retries are handled above, before this cap, so resubmitting an existing order
        // works even when the journal is full.
        if (pendingCount() >= MAX_PENDING) {
            throw new IllegalStateException(
                    "too many pending ore processing orders");
        }
        orders.put(order.id(), order);
        setDirty();
        return order;
    }

    public synchronized Order transition(UUID id, Stage next) {
        requireWritable();
        Objects.requireNonNull(next, "next");
        var current = requireOrder(id);
        // Moving to the stage an order already has is a no-op for pending stages, so a repeated
        // call succeeds, but it throws for finished stages.
        if (current.stage() == next) {
            if (current.stage().pending()) {
                setDirty();
                return current;
            }
            throw invalidTransition(current.stage(), next);
        }
        if (!allows(current.stage(), next)) {
            throw invalidTransition(current.stage(), next);
        }
        // allows permits MANUALLY_RESOLVED only from NEEDS_REVIEW, so this matches the guard in
        // resolveReview.
        if (next == Stage.MANUALLY_RESOLVED
                && protections.containsKey(id)) {
            throw new IllegalStateException(
                    "protected receipts must be settled before manual resolution");
        }
        if (next == Stage.OUTPUT_PENDING && !allSettled(current)) {
            throw new IllegalStateException(
                    "all source accounts must be settled before output");
        }
        if (next == Stage.REFUNDED && !allSettled(current)) {
            throw new IllegalStateException(
                    "all source accounts must be settled before refund completion");
        }
        // A manually resolved order keeps no transfer in flight.
        var transfer = next == Stage.MANUALLY_RESOLVED
                ? null : current.inFlight();
        var updated = copy(current, next, current.remainingOutput(),
                current.deliveryOperation(), transfer,
                current.inputSettled(), current.energySettled(),
                current.parallelSettled());
        store(updated);
        return updated;
    }

    /** Marks one Hub source account confirmed in the journal. */
    public synchronized Order confirmSettlement(UUID id, String account) {
        requireWritable();
        var current = requireOrder(id);
        // Outside COMMITTING and REFUNDING the settled flags are frozen; they cannot be set in
        // PREPARED or ACQUIRING, and no call clears them once set.
        if (current.stage() != Stage.COMMITTING
                && current.stage() != Stage.REFUNDING) {
            throw new IllegalStateException(
                    "account settlement is only valid while committing or refunding");
        }
        // Confirming an account that is already settled rebuilds the same order, so the call can
        // be repeated.
        var updated = switch (Objects.requireNonNull(account, "account")) {
            case "input" -> copy(current, current.stage(),
                    current.remainingOutput(), current.deliveryOperation(),
                    current.inFlight(), true, current.energySettled(),
                    current.parallelSettled());
            case "energy" -> copy(current, current.stage(),
                    current.remainingOutput(), current.deliveryOperation(),
                    current.inFlight(), current.inputSettled(), true,
                    current.parallelSettled());
            case "parallel" -> copy(current, current.stage(),
                    current.remainingOutput(), current.deliveryOperation(),
                    current.inFlight(), current.inputSettled(),
                    current.energySettled(), true);
            default -> throw new IllegalArgumentException(
                    "account must be input, energy, or parallel");
        };
        // The stage is unchanged and still pending, so a plain put is enough and no trimming is
        // needed.
        orders.put(id, updated);
        setDirty();
        return updated;
    }

    public synchronized Order startOutput(
            UUID id, String locator, ResourceLocation item,
            CraftingQuantity amount, boolean exact) {
        requireWritable();
        var current = requireOrder(id);
        // Only one transfer may be in flight at a time; it must be settled and acknowledged before
        // the next one starts.
        if (current.stage() != Stage.OUTPUT_PENDING
                || current.inFlight() != null) {
            throw new IllegalStateException(
                    "order is not ready to start an output transfer");
        }
        var protection = protections.get(id);
        // After an exact transfer is acknowledged, its protection keeps it as output until
        // releaseProtection clears it, and no new transfer may start before then.
        if (protection != null && protection.output() != null) {
            throw new IllegalStateException(
                    "previous output protection has not been released");
        }
        // acknowledgeOutput adds 1 to the counter with addExact, so the transfer is refused here
        // while the counter can still be advanced without overflow.
        if (current.deliveryOperation() == Long.MAX_VALUE) {
            throw new IllegalStateException(
                    "output operation counter is exhausted");
        }
        requireQuantity(amount, false, "transfer amount");
        if (amount.compareTo(current.remainingOutput()) > 0) {
            throw new IllegalArgumentException(
                    "transfer amount exceeds remaining output");
        }
        // The id depends only on the order id and the current operation number, so the same
        // operation always yields the same id.
        var transferId = transferId(current.id(), current.deliveryOperation());
        // The Transfer constructor checks the locator and item, and building updated checks the
        // id, item and amount against the order; both run before either map is changed, so a
        // rejected call leaves the journal untouched.
        var transfer = new Transfer(transferId, locator, item, amount,
                exact, false, CraftingQuantity.zero());
        var updated = copy(current, current.stage(), current.remainingOutput(),
                current.deliveryOperation(), transfer,
                current.inputSettled(), current.energySettled(),
                current.parallelSettled());
        // Only exact transfers are placed in the protection map, and the capacity check precedes
        // the first write.
        if (exact) {
            var updatedProtection = protections.getOrDefault(id,
                    new ReceiptProtection(false, false, false, null));
            requireProtectionCapacity(id);
            protections.put(id, new ReceiptProtection(
                    updatedProtection.input(),
                    updatedProtection.energy(),
                    updatedProtection.parallel(), transfer));
        }
        orders.put(id, updated);
        setDirty();
        return updated;
    }

    public synchronized Order settleOutput(
            UUID id, CraftingQuantity accepted) {
        requireWritable();
        var current = requireOrder(id);
        var transfer = current.inFlight();
        if (current.stage() != Stage.OUTPUT_PENDING || transfer == null) {
            throw new IllegalStateException(
                    "order has no output transfer to settle");
        }
        requireQuantity(accepted, true, "accepted amount");
        // An exact transfer must accept all or nothing, and no transfer may accept more than it
        // sent.
        if (accepted.compareTo(transfer.amount()) > 0
                || transfer.exact() && !accepted.isZero()
                && !accepted.equals(transfer.amount())) {
            throw new IllegalArgumentException(
                    "invalid accepted output amount");
        }
        // Settling again with the same amount returns the order unchanged, so a repeated report
        // succeeds; a different amount throws.
        if (transfer.settled()) {
            if (!transfer.accepted().equals(accepted)) {
                throw new IllegalArgumentException(
                        "output transfer already settled with another amount");
            }
            setDirty();
            return current;
        }
        // A nonzero acceptance that leaves remainingOutput no smaller after subtraction is
        // refused, the same test the Order constructor applies to settled transfers.
        if (!transfer.exact() && !accepted.isZero()
                && current.remainingOutput()
                .subtract(accepted)
                .compareTo(current.remainingOutput()) >= 0) {
            throw new IllegalArgumentException(
                    "accepted amount does not advance the remaining Flux quantity");
        }
        var settled = new Transfer(transfer.id(), transfer.locator(),
                transfer.item(), transfer.amount(), transfer.exact(), true,
                accepted);
        var updated = copy(current, current.stage(),
                current.remainingOutput(), current.deliveryOperation(),
                settled, current.inputSettled(),
                current.energySettled(), current.parallelSettled());
        var protection = protections.get(id);
        // Keeps the protected copy equal to the in-flight transfer, which readProtections requires
        // whenever both exist.
        if (transfer.exact() && protection != null) {
            protections.put(id, new ReceiptProtection(protection.input(),
                    protection.energy(), protection.parallel(), settled));
        }
        orders.put(id, updated);
        setDirty();
        return updated;
    }

    public synchronized Order acknowledgeOutput(UUID id) {
        requireWritable();
        var current = requireOrder(id);
        var transfer = current.inFlight();
        if (transfer == null) {
            throw new IllegalStateException(
                    "only a settled output transfer can be acknowledged");
        }
        // Delegates with the active transfer's own id, so the id check in the other overload
        // always passes and only the stage and settled checks apply.
        return acknowledgeOutput(id, transfer.id());
    }

    public synchronized Order acknowledgeOutput(
            UUID id, UUID expectedTransferId) {
        requireWritable();
        var current = requireOrder(id);
        var transfer = current.inFlight();
        if (current.stage() != Stage.OUTPUT_PENDING || transfer == null
                || !transfer.settled()) {
            throw new IllegalStateException(
                    "only a settled output transfer can be acknowledged");
        }
        if (expectedTransferId == null
                || !transfer.id().equals(expectedTransferId)) {
            throw new IllegalArgumentException(
                    "output transfer ID does not match the active transfer");
        }
        // Zero accepted leaves remaining unchanged but still advances the operation, so the next
        // transfer gets a new id; for example, remaining 6 and accepted 6 gives 0 and DELIVERED.
        var remaining = current.remainingOutput()
                .subtract(transfer.accepted());
        var nextOperation = Math.addExact(current.deliveryOperation(), 1L);
        var next = remaining.isZero()
                ? Stage.DELIVERED : Stage.OUTPUT_PENDING;
        var updated = copy(current, next, remaining, nextOperation, null,
                current.inputSettled(), current.energySettled(),
                current.parallelSettled());
        // The protection entry keeps the acknowledged transfer, and readProtections then expects
        // its id to match the operation just finished, deliveryOperation - 1.
        if (transfer.exact() && protections.containsKey(id)) {
            var protection = protections.get(id);
            protections.put(id, new ReceiptProtection(protection.input(),
                    protection.energy(), protection.parallel(), transfer));
        }
        store(updated);
        return updated;
    }

    public synchronized Order markNeedsReview(UUID id) {
        requireWritable();
        var current = requireOrder(id);
        // Finished orders cannot be reviewed; an order already in review returns unchanged, so the
        // call can be repeated.
        if (!current.stage().pending()) {
            throw invalidTransition(current.stage(), Stage.NEEDS_REVIEW);
        }
        if (current.stage() == Stage.NEEDS_REVIEW) {
            setDirty();
            return current;
        }
        // Goes through transition so the usual allows table and Order checks apply; every pending
        // stage other than NEEDS_REVIEW may move to review.
        return transition(id, Stage.NEEDS_REVIEW);
    }

    public synchronized Order resolveReview(UUID id) {
        requireWritable();
        var current = requireOrder(id);
        if (current.stage() != Stage.NEEDS_REVIEW) {
            throw new IllegalStateException(
                    "only orders needing review can be resolved manually");
        }
        if (protections.containsKey(id)) {
            throw new IllegalStateException(
                    "protected receipts must be settled before manual resolution");
        }
        // An in-flight transfer is dropped here, and the Order checks require it because a
        // finished order must have none.
        var updated = copy(current, Stage.MANUALLY_RESOLVED,
                current.remainingOutput(), current.deliveryOperation(), null,
                current.inputSettled(), current.energySettled(),
                current.parallelSettled());
        store(updated);
        return updated;
    }

    public static OreProcessingOrderJournal load(
            CompoundTag tag) {
        var journal = new OreProcessingOrderJournal();
        // A null or empty tag gives a fresh, writable journal.
        if (tag == null || tag.isEmpty()) {
            return journal;
        }
        try {
            var hasProtection = tag.contains("protected");
            // The root must have exactly schema and orders, plus protected when present. The order
            // list must be a list of compounds, or an empty list with no element type, and hold no
            // more than 3072 entries.
            if (tag.getAllKeys().size() != (hasProtection ? 3 : 2)
                    || !tag.contains("schema", Tag.TAG_INT)
                    || tag.getInt("schema") != SCHEMA
                    || !(tag.get("orders") instanceof ListTag list)
                    || list.getElementType() != Tag.TAG_COMPOUND && (!list.isEmpty() || list.getElementType() != Tag.TAG_END) || list.size() > MAX_ORDERS) {
                throw invalidNbt();
            }
            for (var index = 0; index < list.size(); index++) {
                var order = readOrder(list.getCompound(index));
                // Duplicate order ids make the whole tag invalid instead of one copy replacing the
                // other.
                if (journal.orders.putIfAbsent(order.id(), order) != null) {
                    throw invalidNbt();
                }
            }
            if (hasProtection) {
                // Orders are read first because each protection entry must refer to an order
                // already present.
                journal.readProtections(tag);
            }
            if (journal.pendingCount() > MAX_PENDING
                    || journal.unprotectedFinishedCount() > MAX_FINISHED
                    || journal.protections.size() > MAX_PROTECTED) {
                throw invalidNbt();
            }
            // Exact transfers are mirrored in the protection map, so their outcome can be matched
            // up later, but an unsettled non-exact transfer has no such record. Its order is moved
            // to NEEDS_REVIEW, keeping the transfer, and marked dirty so the change is written.
            for (var order : new ArrayList<>(journal.orders.values())) {
                var transfer = order.inFlight();
                if (order.stage() == Stage.OUTPUT_PENDING
                        && transfer != null
                        && !transfer.settled() && !transfer.exact()) {
                    journal.orders.put(order.id(), copy(
                            order, Stage.NEEDS_REVIEW,
                            order.remainingOutput(),
                            order.deliveryOperation(), transfer,
                            order.inputSettled(), order.energySettled(),
                            order.parallelSettled()));
                    journal.setDirty();
                }
            }
        } catch (RuntimeException malformed) {
            journal.orders.clear();
            journal.protections.clear();
            journal.unreadable = tag.copy();
            // The journal is not marked dirty; the copy is written only if a save happens for
            // other reasons.
            journal.setDirty(false);
        }
        return journal;
    }

    @Override
    public synchronized CompoundTag m_7176_(
            CompoundTag tag) {
        Objects.requireNonNull(tag, "root");
        // Keys are copied before removal so the tag is not changed while its key set is being
        // iterated.
        for (var key : List.copyOf(tag.getAllKeys())) {
            tag.remove(key);
        }
        // An unreadable journal writes its stored tag back key by key with copies, so the root
        // holds exactly what was read.
        if (unreadable != null) {
            for (var key : unreadable.getAllKeys()) {
                tag.put(key, unreadable.get(key).copy());
            }
            return tag;
        }
        tag.putInt("schema", SCHEMA);
        var list = new ListTag();
        orders.values().forEach(order -> list.add(writeOrder(order)));
        tag.put("orders", list);
        // The protected key is written only when there are entries, which matches load, where a
        // present but empty list is refused.
        if (!protections.isEmpty()) {
            var protectedList = new ListTag();
            protections.forEach((id, protection) -> {
                var entry = new CompoundTag();
                entry.putUUID("id", id);
                entry.putBoolean("input", protection.input());
                entry.putBoolean("energy", protection.energy());
                entry.putBoolean("parallel", protection.parallel());
                if (protection.output() != null) {
                    entry.put("output", writeTransfer(protection.output()));
                }
                protectedList.add(entry);
            });
            tag.put("protected", protectedList);
        }
        return tag;
    }

    private void readProtections(CompoundTag tag) {
        // Called only when the key exists; the list must be non-empty, contain compounds and hold
        // no more than 1024 entries.
        if (!(tag.get("protected") instanceof ListTag list)
                || list.isEmpty() || list.getElementType() != Tag.TAG_COMPOUND
                || list.size() > MAX_PROTECTED) {
            throw invalidNbt();
        }
        for (var index = 0; index < list.size(); index++) {
            var entry = list.getCompound(index);
            var hasOutput = entry.contains("output");
            // Each entry has exactly id and the three flags, plus output when present.
            if (entry.getAllKeys().size() != (hasOutput ? 5 : 4)
                    || !entry.hasUUID("id")
                    || !isBoolean(entry, "input")
                    || !isBoolean(entry, "energy")
                    || !isBoolean(entry, "parallel")
                    || hasOutput && !entry.contains("output", Tag.TAG_COMPOUND)) {
                throw invalidNbt();
            }
            var id = readUuid(entry, "id");
            var order = orders.get(id);
            var output = hasOutput ? readTransfer(
                    entry.getCompound("output")) : null;
            var protection = new ReceiptProtection(
                    entry.getBoolean("input"), entry.getBoolean("energy"),
                    entry.getBoolean("parallel"), output);
            // Entries must name a known order, protect at least one thing, and appear only once
            // per order.
            if (order == null || protection.empty()
                    || protections.putIfAbsent(id, protection) != null) {
                throw invalidNbt();
            }
            // A protected output must be an exact transfer of the order's item. If a transfer is
            // in flight, the two must be identical; otherwise it must be settled and carry the id
            // of the last acknowledged operation, so an order with deliveryOperation 3 needs the
            // id derived from operation 2.
            if (output != null && (!output.exact()
                    || !output.item().equals(order.output())
                    || order.inFlight() != null
                    && !order.inFlight().equals(output)
                    || order.inFlight() == null
                    && (!output.settled()
                    || order.deliveryOperation() == 0
                    || !output.id().equals(transferId(
                    id, order.deliveryOperation() - 1))))) {
                throw invalidNbt();
            }
        }
    }

    private void store(Order order) {
        // Removing before putting moves a finished order to the end of the insertion order, which
        // trimFinished relies on to drop the oldest first.
        if (order.stage().finished()) {
            orders.remove(order.id());
            orders.put(order.id(), order);
            trimFinished();
        } else {
            orders.put(order.id(), order);
        }
        setDirty();
    }

    private void trimFinished() {
        // Protected finished orders are skipped and never counted, so the number of finished
        // orders may exceed 1024 while protection lasts.
        var finished = unprotectedFinishedCount();
        var iterator = orders.entrySet().iterator();
        while (finished > MAX_FINISHED && iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue().stage().finished()
                    && !protections.containsKey(entry.getKey())) {
                iterator.remove();
                finished--;
            }
        }
    }

    private int pendingCount() {
        return (int) orders.values().stream()
                .filter(order -> order.stage().pending()).count();
    }

    private int unprotectedFinishedCount() {
        return (int) orders.values().stream()
                .filter(order -> order.stage().finished()
                        && !protections.containsKey(order.id())).count();
    }

    private void requireProtectionCapacity(UUID id) {
        // Replacing an existing entry is always allowed; only a new order's first entry is limited
        // by the cap.
        if (!protections.containsKey(id)
                && protections.size() >= MAX_PROTECTED) {
            throw new IllegalStateException(
                    "too many protected ore processing order receipts");
        }
    }

    private void requireWritable() {
        if (unreadable != null) {
            throw new IllegalStateException(
                    "unreadable order journal is read-only");
        }
    }

    private Order requireOrder(UUID id) {
        if (id == null) {
            throw new IllegalArgumentException("order ID is required");
        }
        var order = orders.get(id);
        if (order == null) {
            throw new IllegalArgumentException("unknown order ID: " + id);
        }
        return order;
    }

    /**
     * Compares every field fixed when an order is prepared and skips the fields that change as it
     * advances: stage, remainingOutput, deliveryOperation, inFlight and the settled flags.
     */
    private static boolean sameRequest(Order left, Order right) {
        return left.id().equals(right.id())
                && left.owner().equals(right.owner())
                && left.terminal().equals(right.terminal())
                && left.machineDimension().equals(right.machineDimension())
                && left.machinePosition() == right.machinePosition()
                && left.parallelAccount().equals(right.parallelAccount())
                && left.hubDimension().equals(right.hubDimension())
                && left.hubPosition() == right.hubPosition()
                && left.inputIdentity().equals(right.inputIdentity())
                && left.hubAccount().equals(right.hubAccount())
                && left.recipe().equals(right.recipe())
                && left.input().equals(right.input())
                && left.output().equals(right.output())
                && left.operations().equals(right.operations())
                && left.inputAmount().equals(right.inputAmount())
                && left.energyAmount().equals(right.energyAmount())
                && left.outputAmount().equals(right.outputAmount())
                && left.inputTransaction().equals(right.inputTransaction())
                && left.energyReservation().equals(right.energyReservation())
                && left.parallelReservation().equals(
                right.parallelReservation());
    }

    /**
     * Refunding can be entered only from PREPARED or ACQUIRING, never after COMMITTING; every
     * non-finished stage may go to NEEDS_REVIEW, and finished stages allow nothing.
     */
    private static boolean allows(Stage current, Stage next) {
        return switch (current) {
            case PREPARED -> next == Stage.ACQUIRING
                    || next == Stage.REFUNDING
                    || next == Stage.NEEDS_REVIEW;
            case ACQUIRING -> next == Stage.COMMITTING
                    || next == Stage.REFUNDING
                    || next == Stage.NEEDS_REVIEW;
            case COMMITTING -> next == Stage.OUTPUT_PENDING
                    || next == Stage.NEEDS_REVIEW;
            case OUTPUT_PENDING -> next == Stage.DELIVERED
                    || next == Stage.NEEDS_REVIEW;
            case NEEDS_REVIEW -> next == Stage.MANUALLY_RESOLVED;
            case REFUNDING -> next == Stage.REFUNDED
                    || next == Stage.NEEDS_REVIEW;
            case DELIVERED, REFUNDED, MANUALLY_RESOLVED -> false;
        };
    }

    private static boolean allSettled(Order order) {
        return order.inputSettled() && order.energySettled()
                && order.parallelSettled();
    }

    /**
     * Builds a new Order from an existing one, replacing only the changing fields, so every change
     * passes through the record's checks again.
     */
    private static Order copy(
            Order order, Stage stage, CraftingQuantity remaining,
            long operation, @Nullable Transfer transfer,
            boolean inputSettled, boolean energySettled,
            boolean parallelSettled) {
        return new Order(order.id(), order.owner(), order.terminal(),
                order.machineDimension(), order.machinePosition(),
                order.parallelAccount(), order.hubDimension(),
                order.hubPosition(), order.inputIdentity(), order.recipe(),
                order.input(), order.output(), order.operations(),
                order.inputAmount(), order.energyAmount(), order.outputAmount(),
                remaining, order.inputTransaction(), order.energyReservation(),
                order.parallelReservation(), stage, operation, transfer,
                inputSettled, energySettled, parallelSettled,
                order.hubAccount());
    }

    /**
     * Name-based UUID (version 3) from the text "orderId/operation", so one order's operations 0,
     * 1, 2 always produce the same three ids across restarts.
     */
    private static UUID transferId(UUID orderId, long operation) {
        return UUID.nameUUIDFromBytes(
                (orderId + "/" + operation).getBytes(StandardCharsets.UTF_8));
    }

    private static IllegalStateException invalidTransition(
            Stage current, Stage next) {
        return new IllegalStateException(
                "invalid ore processing order transition: "
                        + current + " -> " + next);
    }

    private static IllegalStateException invalidNbt() {
        return new IllegalStateException(
                "Invalid ore processing order journal NBT");
    }

    /**
     * Every typed field is checked before anything is read, so a missing or mistyped key fails
     * here rather than falling back to the tag's defaults.
     */
    private static Order readOrder(CompoundTag tag) {
        if (!tag.hasUUID("id") || !tag.hasUUID("owner")
                || !tag.hasUUID("terminal")
                || !tag.hasUUID("parallelAccount")
                || !tag.hasUUID("inputIdentity")
                || !tag.hasUUID("inputTransaction")
                || !tag.hasUUID("energyReservation")
                || !tag.hasUUID("parallelReservation")
                || !tag.hasUUID("hubAccount")
                || !tag.contains("machineDimension", Tag.TAG_STRING)
                || !tag.contains("machinePosition", Tag.TAG_LONG)
                || !tag.contains("hubDimension", Tag.TAG_STRING)
                || !tag.contains("hubPosition", Tag.TAG_LONG)
                || !tag.contains("recipe", Tag.TAG_STRING)
                || !tag.contains("input", Tag.TAG_STRING)
                || !tag.contains("output", Tag.TAG_STRING)
                || !tag.contains("stage", Tag.TAG_STRING)
                || !tag.contains("deliveryOperation", Tag.TAG_LONG)
                || !isBoolean(tag, "inputSettled")
                || !isBoolean(tag, "energySettled")
                || !isBoolean(tag, "parallelSettled")) {
            throw invalidNbt();
        }
        var hasTransfer = tag.contains("inFlight");
        // A tag without inFlight must have 26 keys and one with it 27, all drawn from
        // ORDER_FIELDS, so unknown keys are refused.
        if (tag.getAllKeys().size() != ORDER_FIELDS.size()
                - (hasTransfer ? 0 : 1)
                || !ORDER_FIELDS.containsAll(tag.getAllKeys())
                || hasTransfer && !tag.contains("inFlight", Tag.TAG_COMPOUND)) {
            throw invalidNbt();
        }
        var id = readUuid(tag, "id");
        var machineDimension = readResourceLocation(
                tag.getString("machineDimension"));
        var hubDimension = readResourceLocation(
                tag.getString("hubDimension"));
        var recipe = readResourceLocation(tag.getString("recipe"));
        var input = readResourceLocation(tag.getString("input"));
        var output = readResourceLocation(tag.getString("output"));
        // An unknown stage name makes valueOf throw IllegalArgumentException, which load catches
        // like any other malformed data.
        var stage = Stage.valueOf(tag.getString("stage"));
        var transfer = hasTransfer
                ? readTransfer(tag.getCompound("inFlight")) : null;
        return new Order(id, readUuid(tag, "owner"),
                readUuid(tag, "terminal"), machineDimension,
                tag.getLong("machinePosition"),
                readUuid(tag, "parallelAccount"), hubDimension,
                tag.getLong("hubPosition"), readUuid(tag, "inputIdentity"),
                recipe, input, output,
                readQuantity(tag, "operations", false),
                readQuantity(tag, "inputAmount", false),
                readQuantity(tag, "energyAmount", true),
                readQuantity(tag, "outputAmount", false),
                readQuantity(tag, "remainingOutput", true),
                readUuid(tag, "inputTransaction"),
                readUuid(tag, "energyReservation"),
                readUuid(tag, "parallelReservation"), stage,
                tag.getLong("deliveryOperation"), transfer,
                tag.getBoolean("inputSettled"),
                tag.getBoolean("energySettled"),
                tag.getBoolean("parallelSettled"),
                readUuid(tag, "hubAccount"));
    }

    private static Transfer readTransfer(CompoundTag tag) {
        // A stored transfer has exactly seven keys and no optional ones.
        if (tag.getAllKeys().size() != 7 || !tag.hasUUID("id")
                || !tag.contains("locator", Tag.TAG_STRING)
                || !tag.contains("item", Tag.TAG_STRING)
                || !tag.contains("amount", Tag.TAG_COMPOUND)
                || !isBoolean(tag, "exact")
                || !isBoolean(tag, "settled")
                || !tag.contains("accepted", Tag.TAG_COMPOUND)) {
            throw invalidNbt();
        }
        return new Transfer(readUuid(tag, "id"),
                tag.getString("locator"),
                readResourceLocation(tag.getString("item")),
                readQuantity(tag, "amount", false),
                tag.getBoolean("exact"), tag.getBoolean("settled"),
                readQuantity(tag, "accepted", true));
    }

    private static CompoundTag writeOrder(Order order) {
        var tag = new CompoundTag();
        tag.putUUID("id", order.id());
        tag.putUUID("owner", order.owner());
        tag.putUUID("terminal", order.terminal());
        tag.putString("machineDimension",
                order.machineDimension().toString());
        tag.putLong("machinePosition", order.machinePosition());
        tag.putUUID("parallelAccount", order.parallelAccount());
        tag.putString("hubDimension", order.hubDimension().toString());
        tag.putLong("hubPosition", order.hubPosition());
        tag.putUUID("inputIdentity", order.inputIdentity());
        tag.putString("recipe", order.recipe().toString());
        tag.putString("input", order.input().toString());
        tag.putString("output", order.output().toString());
        tag.put("operations", order.operations().toTag());
        tag.put("inputAmount", order.inputAmount().toTag());
        tag.put("energyAmount", order.energyAmount().toTag());
        tag.put("outputAmount", order.outputAmount().toTag());
        tag.put("remainingOutput", order.remainingOutput().toTag());
        tag.putUUID("inputTransaction", order.inputTransaction());
        tag.putUUID("energyReservation", order.energyReservation());
        tag.putUUID("parallelReservation", order.parallelReservation());
        tag.putString("stage", order.stage().name());
        tag.putLong("deliveryOperation", order.deliveryOperation());
        if (order.inFlight() != null) {
            tag.put("inFlight", writeTransfer(order.inFlight()));
        }
        tag.putBoolean("inputSettled", order.inputSettled());
        tag.putBoolean("energySettled", order.energySettled());
        tag.putBoolean("parallelSettled", order.parallelSettled());
        tag.putUUID("hubAccount", order.hubAccount());
        return tag;
    }

    private static CompoundTag writeTransfer(Transfer transfer) {
        var tag = new CompoundTag();
        tag.putUUID("id", transfer.id());
        tag.putString("locator", transfer.locator());
        tag.putString("item", transfer.item().toString());
        tag.put("amount", transfer.amount().toTag());
        tag.putBoolean("exact", transfer.exact());
        tag.putBoolean("settled", transfer.settled());
        tag.put("accepted", transfer.accepted().toTag());
        return tag;
    }

    private static CraftingQuantity readQuantity(
            CompoundTag parent, String key, boolean allowZero) {
        if (!parent.contains(key, Tag.TAG_COMPOUND)) {
            throw invalidNbt();
        }
        // Quantities go through the strict number reader, then must be whole and either positive
        // or, where allowZero is set, non-negative.
        var quantity = CraftingQuantity.from(
                BigNumberNbt.readStrict(parent.get(key)));
        if (quantity.signum() < (allowZero ? 0 : 1)
                || !quantity.isWholeNumber()) {
            throw invalidNbt();
        }
        return quantity;
    }

    private static void requireQuantity(
            CraftingQuantity quantity, boolean allowZero, String name) {
        Objects.requireNonNull(quantity, name);
        if (quantity.signum() < (allowZero ? 0 : 1)
                || !quantity.isWholeNumber()) {
            throw new IllegalArgumentException(name + " must be a "
                    + (allowZero ? "non-negative" : "positive")
                    + " whole quantity");
        }
    }

    private static ResourceLocation readResourceLocation(String value) {
        if (value.length() > MAX_RESOURCE_ID_LENGTH) {
            throw invalidNbt();
        }
        var location = ResourceLocation.tryParse(value);
        // The parsed text must read back as written, so "stone" is refused even though it parses
        // as minecraft:stone, and an empty namespace or path is refused.
        if (location == null || location.getNamespace().isEmpty()
                || location.getPath().isEmpty()
                || !location.toString().equals(value)) {
            throw invalidNbt();
        }
        return location;
    }

    private static UUID readUuid(CompoundTag tag, String key) {
        var id = tag.getUUID(key);
        // The all-zero UUID is refused as an id, just as requireId refuses it in the records.
        if (id.getMostSignificantBits() == 0
                && id.getLeastSignificantBits() == 0) {
            throw invalidNbt();
        }
        return id;
    }

    private static boolean isBoolean(CompoundTag tag, String key) {
        // Only a byte tag holding 0 or 1 counts as a boolean; any other byte value makes the data
        // invalid.
        if (!tag.contains(key, Tag.TAG_BYTE)) {
            return false;
        }
        var value = tag.getByte(key);
        return value == 0 || value == 1;
    }

    private static void requireId(UUID id, String name) {
        Objects.requireNonNull(id, name);
        if (id.getMostSignificantBits() == 0
                && id.getLeastSignificantBits() == 0) {
            throw new IllegalArgumentException(
                    name + " must not be the zero UUID");
        }
    }

    private static void validateLocator(String locator, boolean exact) {
        // An empty locator is allowed only for non-exact transfers, so an exact transfer always
        // names a cell and a non-exact one never does.
        if (locator.isEmpty()) {
            if (exact) {
                throw new IllegalArgumentException(
                        "exact transfers require a Dyson cell locator");
            }
            return;
        }
        var prefix = "dyson-cell/";
        // A non-empty locator must belong to an exact transfer and start with "dyson-cell/".
        if (!exact || !locator.startsWith(prefix)) {
            throw new IllegalArgumentException("invalid output locator");
        }
        var identity = locator.substring(prefix.length());
        try {
            var cell = UUID.fromString(identity);
            // UUID.fromString accepts forms such as upper-case hex, so the text must also match
            // the lower-case form that toString produces, and the zero UUID is refused.
            if (!cell.toString().equals(identity)
                    || cell.getMostSignificantBits() == 0
                    && cell.getLeastSignificantBits() == 0) {
                throw new IllegalArgumentException("invalid cell UUID");
            }
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException(
                    "invalid Dyson cell locator", malformed);
        }
    }
}
