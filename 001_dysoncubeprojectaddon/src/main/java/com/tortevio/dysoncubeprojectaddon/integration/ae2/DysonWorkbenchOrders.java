/*
 * Holds every workbench order in one WorldSavedData instance registered on dimension 0. A separate
 * checkpoint file gets a full snapshot whenever persist runs. prepare creates an order in
 * PREPARED. start and receipt bracket one stock transfer at a time: debits fill escrow, and
 * credits drain the balance that delivery() selects. afterExtraction chooses between output and
 * refund, change and acknowledgeReview move the state along, and each mutator calls func_76185_a.
 * Finished orders beyond a fixed cap are dropped oldest first.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.storage.data.IAEItemStack;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CompiledWorkbenchPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;
import net.minecraftforge.common.DimensionManager;

/** Persisted journal of workbench orders, stored with the overworld. */
public final class DysonWorkbenchOrders extends WorldSavedData {
    /**
     * This serves both as the storage key and as the base of the checkpoint file name.
     */
    private static final String ID = "dyson_network_workbench_requests";
    /**
     * Only finished orders count toward this cap, so pending orders are never removed.
     */
    private static final int MAX_FINISHED = 1024;

    /**
     * Insertion order is oldest first. trimFinished and the newest-first paging both depend on it.
     */
    private final Map<UUID, Order> byId = new LinkedHashMap<>();
    /**
     * Stays null until attachCheckpoint runs, and isPersistent reports whether it has.
     */
    private DysonWorkbenchCheckpoint checkpoint;

    public DysonWorkbenchOrders(final String name) {
        super(name);
    }

    /**
     * Always uses dimension 0, whatever world the machine is in. It rejects a null world or one
     * whose field_72995_K flag is set, and it creates and registers the data on first use.
     */
    static DysonWorkbenchOrders get(final World machineWorld) {
        if (machineWorld == null || machineWorld.field_72995_K) {
            throw new IllegalArgumentException("server world required");
        }
        final World world = DimensionManager.getWorld(0);
        if (world == null) {
            throw new IllegalStateException("workbench order storage needs the overworld");
        }
        DysonWorkbenchOrders data = (DysonWorkbenchOrders) world.field_72988_C
                .func_75742_a(DysonWorkbenchOrders.class, ID);
        if (data == null) {
            data = new DysonWorkbenchOrders(ID);
            world.field_72988_C.func_75745_a(ID, data);
        }
        if (data.checkpoint == null) {
            // The file sits under "data" in the directory from func_72860_G().func_75765_b(),
            // named after ID with ".checkpoint".
            data.attachCheckpoint(world.func_72860_G().func_75765_b()
                    .toPath()
                    .resolve("data")
                    .resolve(ID + ".checkpoint"));
        }
        return data;
    }

    /**
     * A loaded checkpoint replaces all orders through func_76184_a, which clears byId first. With
     * no tag, the current orders are kept.
     */
    void attachCheckpoint(final Path file) {
        final DysonWorkbenchCheckpoint candidate = new DysonWorkbenchCheckpoint(file);
        final NBTTagCompound tag = candidate.load();
        if (tag != null) {
            func_76184_a(tag);
        }
        checkpoint = candidate;
    }

    boolean isPersistent() {
        return checkpoint != null;
    }

    void persist() {
        func_76185_a();
        if (checkpoint != null) {
            final NBTTagCompound tag = new NBTTagCompound();
            func_76187_b(tag);
            checkpoint.save(tag);
        }
    }

    Order get(final UUID id) {
        return byId.get(id);
    }

    /**
     * Returns the caller's unfinished orders, oldest first.
     */
    List<Order> pending(final UUID owner, final String terminal) {
        final List<Order> result = new ArrayList<>();
        for (final Order order : byId.values()) {
            if (order.belongsTo(owner, terminal) && order.state.pending()) {
                result.add(order);
            }
        }
        return result;
    }

    /**
     * A repeated id with the same owner, terminal, output token and requested amount returns the
     * existing order unchanged, whatever its state. Any mismatch throws. A new order copies its
     * debits into inputs and its final outputs into remaining, and starts with an empty escrow.
     */
    Order prepare(final UUID id, final UUID owner, final String terminal,
            final CompiledWorkbenchPlan<IAEItemStack> plan) {
        final Order existing = get(id);
        final String output = DysonWorkbenchItem.token(plan.target());
        if (existing != null) {
            if (!existing.belongsTo(owner, terminal) || !existing.output.equals(output)
                    || !existing.requested.equals(plan.requestedAmount())) {
                throw new IllegalArgumentException("order ID in use");
            }
            return existing;
        }
        final Order order = new Order(id, owner, terminal, output, plan.requestedAmount(),
                State.PREPARED, identities(plan.inputDebits()),
                identities(plan.finalOutputs()), Collections.emptyMap(), null);
        byId.put(id, order);
        // The new order is pending, so trimming only removes older finished orders.
        trimFinished();
        func_76185_a();
        return order;
    }

    /**
     * Only one transfer may be open. Debits are allowed only in EXTRACTING, and credits only in
     * OUTPUT_PENDING or REFUND_PENDING. Example: inputs of 10 with 4 already in escrow allow at
     * most 6, so a debit of 7 throws.
     */
    void start(final Order order, final Step step) {
        if (order.inFlight != null || !order.state.movesStock()) {
            throw new IllegalStateException("transfer cannot start");
        }
        if (step.debit != (order.state == State.EXTRACTING)) {
            throw new IllegalStateException("wrong transfer direction");
        }
        final DysonStorageAmount alreadyHeld = step.debit
                ? order.escrow.getOrDefault(step.item, DysonStorageAmount.ZERO)
                : DysonStorageAmount.ZERO;
        final DysonStorageAmount due = (step.debit ? order.inputs : order.delivery())
                .getOrDefault(step.item, DysonStorageAmount.ZERO);
        if (step.amount.compareTo(due.subtract(alreadyHeld)) > 0) {
            throw new IllegalStateException("transfer exceeds order");
        }
        order.inFlight = step;
        func_76185_a();
    }

    /**
     * accepted may be anything from zero to the step amount. Zero just closes the step. Example:
     * for a refund, escrow 5 with a step of 5 and accepted 3 leaves escrow at 2.
     */
    void receipt(final Order order, final DysonStorageAmount accepted) {
        final Step step = order.inFlight;
        // A receipt may accept less than the step amount.
        if (step == null || accepted.signum() < 0 || accepted.compareTo(step.amount) > 0) {
            throw new IllegalStateException("invalid workbench receipt");
        }
        if (accepted.signum() > 0) {
            if (step.debit) {
                order.escrow.merge(step.item, accepted, DysonStorageAmount::add);
            } else {
                final Map<String, DysonStorageAmount> balance = order.delivery();
                final DysonStorageAmount left = balance.getOrDefault(
                        step.item, DysonStorageAmount.ZERO).subtract(accepted);
                // Zero entries are removed so that emptiness of the map means nothing is left to
                // deliver.
                if (left.signum() == 0) {
                    balance.remove(step.item);
                } else {
                    balance.put(step.item, left);
                }
            }
        }
        order.inFlight = null;
        func_76185_a();
    }

    /**
     * Only NEEDS_REVIEW may be set while a transfer is open, and the transfer stays recorded. No
     * other transition is checked.
     */
    void change(final Order order, final State next) {
        if (order.inFlight != null && next != State.NEEDS_REVIEW) {
            throw new IllegalStateException("cannot change workbench order with an open transfer");
        }
        order.state = next;
        if (next == State.OUTPUT_PENDING) {
            // Emptying escrow makes delivery() switch to remaining with nothing left to refund.
            order.escrow.clear();
        }
        if (next == State.ROLLED_BACK) {
            order.remaining.clear();
        }
        trimFinished();
        func_76185_a();
    }

    /**
     * Calls from any other state do nothing. With empty inputs, allMatch is true and the order
     * goes to OUTPUT_PENDING.
     */
    void afterExtraction(final Order order) {
        if (order.state != State.PREPARED && order.state != State.EXTRACTING) {
            return;
        }
        final boolean complete = order.inputs.entrySet().stream()
                .allMatch(entry -> order.escrow.getOrDefault(entry.getKey(), DysonStorageAmount.ZERO)
                        .compareTo(entry.getValue()) >= 0);
        change(order, complete ? State.OUTPUT_PENDING : State.REFUND_PENDING);
    }

    void acknowledgeReview(final Order order) {
        if (order.state != State.NEEDS_REVIEW) {
            throw new IllegalStateException("order does not require review");
        }
        order.state = State.REVIEWED;
        trimFinished();
        func_76185_a();
    }

    /**
     * Walks from oldest to newest and removes finished orders until at most 1024 remain. Example:
     * with 1026 finished orders, the two oldest finished ones go and the pending ones stay.
     */
    private void trimFinished() {
        long finished = byId.values().stream().filter(order -> !order.state.pending()).count();
        final Iterator<Order> oldest = byId.values().iterator();
        while (finished > MAX_FINISHED && oldest.hasNext()) {
            if (!oldest.next().state.pending()) {
                oldest.remove();
                finished--;
            }
        }
    }

    @Override
    public void func_76184_a(final NBTTagCompound tag) {
        byId.clear();
        final NBTTagList orders = tag.func_150295_c("requests", 10);
        for (int i = 0; i < orders.func_74745_c(); i++) {
            final NBTTagCompound entry = orders.func_150305_b(i);
            // UUID.fromString and State.valueOf throw on malformed or unknown values, which aborts
            // the whole load.
            final UUID id = UUID.fromString(entry.func_74779_i("id"));
            final UUID owner = UUID.fromString(entry.func_74779_i("owner"));
            State state = State.valueOf(entry.func_74779_i("state"));
            final Step inFlight = entry.func_150297_b("inFlight", 10)
                    ? Step.read(entry.func_74775_l("inFlight")) : null;
            // A pending order loaded with an open step whose cell string is empty is parked in
            // NEEDS_REVIEW.
            if (inFlight != null && inFlight.cell.isEmpty() && state.pending()) {
                state = State.NEEDS_REVIEW;
            }
            byId.put(id, new Order(id, owner, entry.func_74779_i("terminal"),
                    entry.func_74779_i("output"),
                    CraftingQuantity.fromTag(entry.func_74775_l("requested")), state,
                    readAmounts(entry, "inputs"), readAmounts(entry, "remaining"),
                    readAmounts(entry, "escrow"), inFlight));
        }
    }

    @Override
    public void func_76187_b(final NBTTagCompound tag) {
        tag.func_74768_a("schema", 2);
        final NBTTagList orders = new NBTTagList();
        for (final Order order : byId.values()) {
            final NBTTagCompound entry = new NBTTagCompound();
            entry.func_74778_a("id", order.id.toString());
            entry.func_74778_a("owner", order.owner.toString());
            entry.func_74778_a("terminal", order.terminal);
            entry.func_74778_a("output", order.output);
            entry.func_74778_a("state", order.state.name());
            entry.func_74782_a("requested", order.requested.toTag());
            entry.func_74782_a("inputs", writeAmounts(order.inputs));
            entry.func_74782_a("remaining", writeAmounts(order.remaining));
            entry.func_74782_a("escrow", writeAmounts(order.escrow));
            if (order.inFlight != null) {
                entry.func_74782_a("inFlight", order.inFlight.write());
            }
            orders.func_74742_a(entry);
        }
        tag.func_74782_a("requests", orders);
    }

    /**
     * Stacks that produce the same token are combined by adding their amounts.
     */
    private static Map<String, DysonStorageAmount> identities(
            final Map<IAEItemStack, CraftingQuantity> stacks) {
        final Map<String, DysonStorageAmount> values = new LinkedHashMap<>();
        stacks.forEach((stack, amount) -> values.merge(DysonWorkbenchItem.token(stack),
                DysonStorageAmount.fromPlan(amount), DysonStorageAmount::add));
        return values;
    }

    private static NBTTagList writeAmounts(final Map<String, DysonStorageAmount> values) {
        final NBTTagList result = new NBTTagList();
        values.forEach((id, amount) -> {
            final NBTTagCompound entry = new NBTTagCompound();
            entry.func_74778_a("id", id);
            amount.write(entry, "amount");
            result.func_74742_a(entry);
        });
        return result;
    }

    /**
     * Entries with zero or negative amounts are dropped. For a repeated id, the later entry wins.
     */
    private static Map<String, DysonStorageAmount> readAmounts(final NBTTagCompound tag,
            final String key) {
        final Map<String, DysonStorageAmount> result = new LinkedHashMap<>();
        final NBTTagList values = tag.func_150295_c(key, 10);
        for (int i = 0; i < values.func_74745_c(); i++) {
            final NBTTagCompound entry = values.func_150305_b(i);
            final DysonStorageAmount amount = DysonStorageAmount.read(entry, "amount");
            if (amount.signum() > 0) {
                result.put(entry.func_74779_i("id"), amount);
            }
        }
        return result;
    }

    /**
     * PREPARED and NEEDS_REVIEW count as pending but do not move stock. COMMITTED, ROLLED_BACK and
     * REVIEWED are the finished states.
     */
    enum State {
        PREPARED,
        EXTRACTING,
        OUTPUT_PENDING,
        REFUND_PENDING,
        COMMITTED,
        ROLLED_BACK,
        NEEDS_REVIEW,
        REVIEWED;

        boolean pending() {
            return this != COMMITTED && this != ROLLED_BACK && this != REVIEWED;
        }

        boolean movesStock() {
            return this == EXTRACTING || this == OUTPUT_PENDING || this == REFUND_PENDING;
        }
    }

    /**
     * inputs is a read-only copy. remaining and escrow are mutable copies that transfers change in
     * place, so callers' maps are never aliased.
     */
    static final class Order {
        final UUID id;
        final UUID owner;
        final String terminal;
        final String output;
        final CraftingQuantity requested;
        final Map<String, DysonStorageAmount> inputs;
        final Map<String, DysonStorageAmount> remaining;
        final Map<String, DysonStorageAmount> escrow;
        State state;
        Step inFlight;

        private Order(final UUID id, final UUID owner, final String terminal, final String output,
                     final CraftingQuantity requested, final State state,
                     final Map<String, DysonStorageAmount> inputs,
                     final Map<String, DysonStorageAmount> remaining,
                     final Map<String, DysonStorageAmount> escrow, final Step inFlight) {
            this.id = id;
            this.owner = owner;
            this.terminal = terminal;
            this.output = output;
            this.requested = requested;
            this.state = state;
            this.inputs = Collections.unmodifiableMap(new LinkedHashMap<>(inputs));
            this.remaining = new LinkedHashMap<>(remaining);
            this.escrow = new LinkedHashMap<>(escrow);
            this.inFlight = inFlight;
        }

        boolean belongsTo(final UUID player, final String part) {
            return owner.equals(player) && terminal.equals(part);
        }

        /**
         * In OUTPUT_PENDING, deliveries draw from the outputs still owed. In every other state
         * they return escrowed inputs.
         */
        Map<String, DysonStorageAmount> delivery() {
            return state == State.OUTPUT_PENDING ? remaining : escrow;
        }
    }

    static final class Step {
        final UUID id;
        final String cell;
        final String item;
        final DysonStorageAmount amount;
        final boolean debit;

        Step(final UUID id, final String cell, final String item,
             final DysonStorageAmount amount, final boolean debit) {
            // The same check runs when a step is read from NBT, so a saved step with a
            // non-positive amount makes loading throw.
            if (amount == null || amount.signum() <= 0) {
                throw new IllegalArgumentException("empty workbench transfer");
            }
            this.id = id;
            this.cell = cell;
            this.item = item;
            this.amount = amount;
            this.debit = debit;
        }

        private NBTTagCompound write() {
            final NBTTagCompound tag = new NBTTagCompound();
            tag.func_74778_a("id", id.toString());
            tag.func_74778_a("cell", cell);
            tag.func_74778_a("item", item);
            amount.write(tag, "amount");
            tag.func_74757_a("debit", debit);
            return tag;
        }

        private static Step read(final NBTTagCompound tag) {
            return new Step(UUID.fromString(tag.func_74779_i("id")),
                    tag.func_74779_i("cell"), tag.func_74779_i("item"),
                    DysonStorageAmount.read(tag, "amount"), tag.func_74767_n("debit"));
        }
    }
}
