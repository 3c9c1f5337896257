/*
 * Keeps, per request ID, one batch request record with its item ledgers and at most one open
 * transfer, and moves them to and from NBT through m_7176_ and load. Request is immutable: every
 * change builds a new record, which callers store back through put. put also trims finished
 * requests once more than MAX_FINISHED are held, starting with the earliest inserted. A transfer
 * is opened with start and closed with finish. finish applies the accepted amount to the remaining
 * ledger while the state is OUTPUT_PENDING and to escrow in every other state. pending and
 * inFlightExactTransferIds only look at states whose pending flag is true.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
 * Durable store of prepared batch requests and their in-flight transfers. A request holds at most one
 * transfer at a time; the next one can only start after the previous one has been finished.
 */
public final class DysonBatchRequestSavedData extends SavedData {
    /**
     * Name under which get looks up the stored data; data saved under another name is not found by
     * it.
     */
    private static final String ID = "dyson_network_workbench_requests";
    /**
     * Upper bound on kept requests whose state is not pending; put evicts beyond it, and pending
     * requests are neither counted nor evicted.
     */
    private static final int MAX_FINISHED = 1024;

    /**
     * The flag says whether a request in that state is still open. NEEDS_REVIEW counts as pending,
     * so it is still listed by pending and its transfer still reported, until acknowledgeReview
     * moves it to MANUALLY_RESOLVED.
     */
    public enum State {
        PREPARED(true),
        EXTRACTING(true),
        OUTPUT_PENDING(true),
        REFUND_PENDING(true),
        COMMITTED(false),
        ROLLED_BACK(false),
        NEEDS_REVIEW(true),
        MANUALLY_RESOLVED(false);

        private final boolean pending;
        State(boolean pending) {
            this.pending = pending;
        }
        public boolean pending() {
            return pending;
        }
    }

    /** A persisted, currently executing item transfer. [debit] adds the accepted amount to the ledger bucket, otherwise it is subtracted. */
    public record Transfer(UUID id, String cell, ResourceLocation item, CraftingQuantity amount, boolean debit) {
        /**
         * Rejects any null field or a zero amount, so every stored transfer moves something; an
         * empty cell string passes here and is dealt with in load.
         */
        public Transfer {
            if (id == null || cell == null || item == null || amount == null || amount.isZero()) {
                throw new IllegalArgumentException("invalid batch transfer");
            }
        }
    }

    /**
     * Snapshot of one request. inputs and remaining start from the maps given to prepare, escrow
     * starts empty, operation counts finished transfers, and inFlight is the open transfer or
     * null.
     */
    public record Request(UUID id,
                          UUID owner,
                          UUID terminal,
                          ResourceLocation output,
                          CraftingQuantity requested,
                          State state,
                          Map<ResourceLocation, CraftingQuantity> inputs,
                          Map<ResourceLocation, CraftingQuantity> remaining,
                          Map<ResourceLocation, CraftingQuantity> escrow,
                          int operation,
                          @Nullable Transfer inFlight) {
        /**
         * requested must be strictly positive and operation non-negative. The maps are copied with
         * Map.copyOf, so a null map, key or value throws here, and later changes to a caller's map
         * do not reach the record.
         */
        public Request {
            if (id == null || owner == null || terminal == null || output == null
                    || requested == null || requested.signum() <= 0 || state == null || operation < 0) {
                throw new IllegalArgumentException("invalid network batch request");
            }
            inputs = Map.copyOf(inputs);
            remaining = Map.copyOf(remaining);
            escrow = Map.copyOf(escrow);
        }

        /**
         * Only the state changes; inFlight and the ledgers carry over, so a transfer opened
         * earlier is later finished against the ledger that the new state selects.
         */
        public Request withState(State newState) {
            return new Request(id, owner, terminal, output, requested, newState,
                    inputs, remaining, escrow, operation, inFlight);
        }

        /** Marks a request needing review as manually resolved and drops its in-flight transfer. */
        public Request acknowledgeReview() {
            if (state != State.NEEDS_REVIEW) {
                throw new IllegalStateException("only requests needing review can be acknowledged");
            }
            // Passing null for inFlight drops the open transfer without applying any amount to the
            // ledgers.
            return new Request(id, owner, terminal, output, requested, State.MANUALLY_RESOLVED,
                    inputs, remaining, escrow, operation, null);
        }

        /**
         * Only one transfer may be open at a time, so finish must run before the next start; state
         * and operation stay as they are.
         */
        public Request start(Transfer transfer) {
            if (inFlight != null) {
                throw new IllegalStateException("batch transfer already in flight");
            }
            return new Request(id, owner, terminal, output, requested, state,
                    inputs, remaining, escrow, operation, transfer);
        }

        /** Applies the accepted amount of the in-flight transfer to the ledger bucket of the current state. */
        public Request finish(CraftingQuantity accepted) {
            // The receipt may be anything from zero up to the transfer's amount; a larger receipt,
            // or no open transfer, throws.
            if (inFlight == null || accepted.compareTo(inFlight.amount()) > 0) {
                throw new IllegalStateException("invalid batch transfer receipt");
            }
            // Working copy of the ledger selected by state. Example: in EXTRACTING with escrow {x:
            // 3}, a debit transfer on x that accepts 5 yields {x: 8}; a non-debit one that accepts
            // 3 removes x.
            Map<ResourceLocation, CraftingQuantity> ledger = new LinkedHashMap<>(
                    state == State.OUTPUT_PENDING ? remaining : escrow);
            // A zero receipt leaves both ledgers as they are but still closes the transfer and
            // increments operation.
            if (!accepted.isZero()) {
                if (inFlight.debit()) {
                    ledger.merge(inFlight.item(), accepted, CraftingQuantity::add);
                } else {
                    // A missing entry counts as zero. An entry that reaches zero is removed, so
                    // ledgers hold no zero amounts, which matches readAmounts.
                    CraftingQuantity next = ledger.getOrDefault(inFlight.item(), CraftingQuantity.zero())
                            .subtract(accepted);
                    if (next.isZero()) ledger.remove(inFlight.item());
                    else ledger.put(inFlight.item(), next);
                }
            }
            // Only the selected ledger is replaced. inFlight is cleared, so start can run again.
            return new Request(id, owner, terminal, output, requested, state, inputs,
                    state == State.OUTPUT_PENDING ? ledger : remaining,
                    state == State.OUTPUT_PENDING ? escrow : ledger,
                    operation + 1, null);
        }
    }

    /**
     * Insertion-ordered, so put evicts the earliest inserted finished requests first and m_7176_
     * writes requests in this order.
     */
    private final Map<UUID, Request> requests = new LinkedHashMap<>();

    /**
     * Reaches the stored data through the level, using load when saved data exists and the
     * no-argument constructor otherwise.
     */
    public static DysonBatchRequestSavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                DysonBatchRequestSavedData::load, DysonBatchRequestSavedData::new, ID);
    }

    /**
     * Returns null for an unknown ID, including a finished request that put has already evicted.
     */
    public @Nullable Request get(UUID id) { return requests.get(id); }

    /**
     * Stream.toList gives an unmodifiable list, in the map's insertion order.
     */
    public List<Request> pending(UUID owner, UUID terminal) {
        return requests.values().stream()
                .filter(r -> r.owner().equals(owner) && r.terminal().equals(terminal) && r.state().pending())
                .toList();
    }

    /** IDs of the in-flight transfers of pending requests on the given cell. */
    public Set<UUID> inFlightExactTransferIds(String cellLocator) {
        // A null or empty locator matches nothing, so transfers whose cell is empty are never
        // reported here.
        if (cellLocator == null || cellLocator.isEmpty()) return Set.of();
        Set<UUID> result = new LinkedHashSet<>();
        for (Request request : requests.values()) {
            Transfer transfer = request.inFlight();
            if (request.state().pending() && transfer != null && transfer.cell().equals(cellLocator)) {
                result.add(transfer.id());
            }
        }
        // Set.copyOf returns an unmodifiable set, so callers cannot change the result.
        return Set.copyOf(result);
    }

    /** Clears all review gates for one owner/terminal. Returns how many were acknowledged. */
    public int acknowledgeNeedsReview(UUID owner, UUID terminal) {
        int acknowledged = 0;
        for (var entry : requests.entrySet()) {
            Request request = entry.getValue();
            if (request.owner().equals(owner) && request.terminal().equals(terminal)
                    && request.state() == State.NEEDS_REVIEW) {
                // setValue replaces the value without changing the map's structure, so iteration
                // can go on. Bypassing put also skips its eviction pass.
                entry.setValue(request.acknowledgeReview());
                acknowledged++;
            }
        }
        // Called once, and only when at least one request changed.
        if (acknowledged > 0) m_77762_();
        return acknowledged;
    }

    /** Clears one review gate for its owner/terminal, leaving unrelated gates unchanged. */
    public boolean acknowledgeNeedsReview(UUID owner, UUID terminal, UUID requestId) {
        Request request = requests.get(requestId);
        // A mismatch of owner, terminal or state returns false and leaves the store untouched, so
        // a request ID alone cannot clear a gate belonging to another owner or terminal.
        if (request == null || !request.owner().equals(owner) || !request.terminal().equals(terminal)
                || request.state() != State.NEEDS_REVIEW) return false;
        // Goes through put, so eviction runs. MANUALLY_RESOLVED is not pending, so this request
        // can itself be evicted later.
        put(request.acknowledgeReview());
        return true;
    }

    /** Idempotently persists a new plan; an existing request with the same identity is returned as is. */
    public Request prepare(UUID id,
                           UUID owner,
                           UUID terminal,
                           ResourceLocation output,
                           CraftingQuantity requested,
                           Map<ResourceLocation, CraftingQuantity> inputs,
                           Map<ResourceLocation, CraftingQuantity> outputs) {
        // A repeated call with the same ID returns the stored request even if its state has moved
        // on; the repeat's inputs and outputs are not compared.
        Request existing = requests.get(id);
        if (existing != null) {
            if (!existing.owner().equals(owner) || !existing.terminal().equals(terminal)
                    || !existing.output().equals(output) || !existing.requested().equals(requested)) {
                throw new IllegalArgumentException("request ID already belongs to another request");
            }
            return existing;
        }
        // outputs seeds the remaining ledger, escrow starts empty and operation starts at zero.
        Request request = new Request(id, owner, terminal, output, requested, State.PREPARED,
                inputs, outputs, Map.of(), 0, null);
        put(request);
        return request;
    }

    /**
     * Stores or replaces by ID; replacing keeps the entry's original position in the map. It then
     * removes finished requests in map order until no more than MAX_FINISHED remain. Example: with
     * 1025 finished, only the first finished entry in order is removed, and that may be the
     * request just put.
     */
    public void put(Request request) {
        requests.put(request.id(), request);
        // Counts over the whole map on every call, so the cost grows with the number of stored
        // requests.
        long finished = requests.values().stream().filter(r -> !r.state().pending()).count();
        Iterator<Map.Entry<UUID, Request>> iterator = requests.entrySet().iterator();
        while (finished > MAX_FINISHED && iterator.hasNext()) {
            var candidate = iterator.next();
            if (!candidate.getValue().state().pending()) {
                iterator.remove();
                finished--;
            }
        }
        // Called on every put, even when the stored request did not change.
        m_77762_();
    }

    /**
     * Rebuilds requests in saved order. Any missing identity, unparseable output, unknown state
     * name or invalid amount throws and fails the whole load.
     */
    public static DysonBatchRequestSavedData load(CompoundTag root) {
        DysonBatchRequestSavedData data = new DysonBatchRequestSavedData();
        ListTag list = root.m_128437_("requests", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag compound = list.m_128728_(i);
            // Only these three keys are checked up front; any other malformed field fails later,
            // in the record constructors.
            if (!compound.m_128403_("id") || !compound.m_128403_("owner")
                    || !compound.m_128403_("terminal")) {
                throw new IllegalStateException("Invalid saved Dyson batch request identity");
            }
            // A null result here is rejected by the next line.
            ResourceLocation output = ResourceLocation.m_135820_(compound.m_128461_("output"));
            if (output == null) throw new IllegalStateException("Invalid saved Dyson batch output");
            Transfer transfer = null;
            // The transfer is restored only when an inFlight compound exists. Its constructor
            // rejects a zero amount, so a saved zero transfer fails the load.
            if (compound.m_128425_("inFlight", Tag.TAG_COMPOUND)) {
                CompoundTag ct = compound.m_128469_("inFlight");
                transfer = new Transfer(ct.m_128342_("id"), ct.m_128461_("cell"),
                        new ResourceLocation(ct.m_128461_("item")),
                        CraftingQuantity.fromTag(ct.m_128469_("amount")), ct.m_128471_("debit"));
            }
            Request request = new Request(compound.m_128342_("id"), compound.m_128342_("owner"),
                    compound.m_128342_("terminal"), output,
                    CraftingQuantity.fromTag(compound.m_128469_("requested")),
                    State.valueOf(compound.m_128461_("state")),
                    readAmounts(compound, "inputs"), readAmounts(compound, "remaining"),
                    readAmounts(compound, "escrow"), compound.m_128451_("operation"), transfer);
            // A transfer without its cell locator cannot be resumed automatically and needs review.
            if (transfer != null && transfer.cell().isEmpty()) request = request.withState(State.NEEDS_REVIEW);
            // Entries go straight into the map and bypass put, so no eviction runs while loading.
            data.requests.put(request.id(), request);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // schema is written here but load never reads it.
        root.m_128405_("schema", 1);
        ListTag list = new ListTag();
        for (Request request : requests.values()) {
            CompoundTag compound = new CompoundTag();
            compound.m_128362_("id", request.id());
            compound.m_128362_("owner", request.owner());
            compound.m_128362_("terminal", request.terminal());
            compound.m_128359_("output", request.output().toString());
            compound.m_128365_("requested", request.requested().toTag());
            compound.m_128359_("state", request.state().name());
            compound.m_128365_("inputs", writeAmounts(request.inputs()));
            compound.m_128365_("remaining", writeAmounts(request.remaining()));
            compound.m_128365_("escrow", writeAmounts(request.escrow()));
            compound.m_128405_("operation", request.operation());
            // inFlight is written only when present; load treats a missing compound as no open
            // transfer.
            Transfer transfer = request.inFlight();
            if (transfer != null) {
                CompoundTag ct = new CompoundTag();
                ct.m_128362_("id", transfer.id());
                ct.m_128359_("cell", transfer.cell());
                ct.m_128359_("item", transfer.item().toString());
                ct.m_128365_("amount", transfer.amount().toTag());
                ct.m_128379_("debit", transfer.debit());
                compound.m_128365_("inFlight", ct);
            }
            list.add(compound);
        }
        root.m_128365_("requests", list);
        return root;
    }

    /**
     * Each entry becomes a compound with id and amount, in the map's iteration order.
     */
    private static ListTag writeAmounts(Map<ResourceLocation, CraftingQuantity> values) {
        ListTag result = new ListTag();
        values.forEach((id, amount) -> {
            CompoundTag compound = new CompoundTag();
            compound.m_128359_("id", id.toString());
            compound.m_128365_("amount", amount.toTag());
            result.add(compound);
        });
        return result;
    }

    /**
     * Zero amounts are dropped on read, and an unparseable id throws and aborts load. The result
     * is an immutable copy.
     */
    private static Map<ResourceLocation, CraftingQuantity> readAmounts(CompoundTag root, String key) {
        Map<ResourceLocation, CraftingQuantity> result = new LinkedHashMap<>();
        ListTag list = root.m_128437_(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag compound = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(compound.m_128461_("id"));
            if (id == null) {
                throw new IllegalArgumentException("invalid batch item ID");
            }
            CraftingQuantity amount = CraftingQuantity.fromTag(compound.m_128469_("amount"));
            if (!amount.isZero()) result.put(id, amount);
        }
        return Map.copyOf(result);
    }
}
