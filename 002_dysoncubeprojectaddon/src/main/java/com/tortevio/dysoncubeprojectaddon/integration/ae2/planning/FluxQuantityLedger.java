/*
 * Holds exact per-key quantities and acts as a batch backend. prepare checks a batch against the
 * current amounts, precomputes each affected key's resulting amount into a PREPARED receipt and
 * reserves those keys. commit writes the precomputed amounts, while rollback only releases the
 * reservation. Receipts keep their prepare order, are saved to and loaded from NBT, and pending
 * ones can be resolved later by id through recover. Every public method and both handle methods
 * lock the same ledger instance.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Exact quantity ledger with explicit prepare/commit/rollback and a portable
 * NBT prepare record. Before commit the base ledger is not mutated, so a save
 * written while pending remains reconcilable after reload.
 */
public final class FluxQuantityLedger<K> implements BatchExecutionBackend<K> {

    private static final int SCHEMA = 1;
    /**
     * Soft cap on kept receipts. Only resolved receipts are evicted, so pending ones can push the
     * count above it.
     */
    private static final int MAX_RECEIPTS = 1024;

    /**
     * Never holds a zero entry: add skips zero, commit removes keys whose new amount is zero, and
     * load drops zero amounts.
     */
    private final Map<K, CraftingQuantity> amounts = new HashMap<>();
    /**
     * Union of the after keys of every PREPARED receipt. add and other prepares refuse these keys
     * until the receipt is resolved.
     */
    private final Set<K> reservedKeys = new HashSet<>();
    /**
     * Insertion order is prepare order. Replacing a receipt with put keeps its position, and
     * trimReceipts relies on this to evict the oldest receipt first.
     */
    private final Map<UUID, Receipt<K>> receipts = new LinkedHashMap<>();

    public synchronized CraftingQuantity amount(K key) {
        Objects.requireNonNull(key, "key");
        return amounts.getOrDefault(key, CraftingQuantity.zero());
    }

    public synchronized CraftingQuantity available(K key) {
        Objects.requireNonNull(key, "key");
        // Reserved keys read as zero, so planning for a new batch never counts an amount that a
        // pending batch will overwrite.
        return reservedKeys.contains(key) ? CraftingQuantity.zero() : amount(key);
    }

    public synchronized Map<K, CraftingQuantity> snapshot() {
        return Map.copyOf(amounts);
    }

    public synchronized Set<UUID> pendingTransactionIds() {
        return receipts.entrySet().stream()
                .filter(entry -> entry.getValue().state() == ReceiptState.PREPARED)
                .map(Map.Entry::getKey)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    public synchronized Optional<Receipt<K>> receipt(UUID transactionId) {
        return Optional.ofNullable(receipts.get(transactionId));
    }

    /**
     * Each key compound from keyWriter is copied before the quantity is added, so the writer's own
     * tag is not modified. Receipts of every state are written in their stored order.
     */
    public synchronized CompoundTag toTag(Function<? super K, CompoundTag> keyWriter) {
        Objects.requireNonNull(keyWriter, "keyWriter");
        CompoundTag root = new CompoundTag();
        root.putInt("schema", SCHEMA);
        root.put("amounts", writeMap(amounts, keyWriter));
        net.minecraft.nbt.ListTag transactionList = new net.minecraft.nbt.ListTag();
        receipts.forEach((id, receipt) -> {
            CompoundTag transaction = new CompoundTag();
            transaction.putUUID("id", id);
            transaction.putString("state", receipt.state().name());
            transaction.put("inputDebits", writeMap(receipt.inputDebits(), keyWriter));
            transaction.put("finalOutputs", writeMap(receipt.finalOutputs(), keyWriter));
            transaction.put("after", writeMap(receipt.after(), keyWriter));
            transactionList.add(transaction);
        });
        root.put("transactions", transactionList);
        return root;
    }

    /**
     * Keys that cannot be read are ignored.
     */
    public synchronized void load(CompoundTag root, Function<CompoundTag, ? extends K> keyReader) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(keyReader, "keyReader");
        // Replaces the whole state, so reservations come only from the PREPARED receipts read
        // below.
        amounts.clear();
        reservedKeys.clear();
        receipts.clear();
        readMap(root.getList("amounts", Tag.TAG_COMPOUND), keyReader, amounts, false);
        net.minecraft.nbt.ListTag transactions = root.getList("transactions", Tag.TAG_COMPOUND);
        for (int index = 0; index < transactions.size(); index++) {
            CompoundTag transaction = transactions.getCompound(index);
            // Entries without an id, or with a state name that is not a ReceiptState, are dropped
            // silently.
            if (!transaction.hasUUID("id")) {
                continue;
            }
            ReceiptState state;
            try {
                state = ReceiptState.valueOf(transaction.getString("state"));
            } catch (IllegalArgumentException failure) {
                continue;
            }
            Map<K, CraftingQuantity> inputDebits = readMap(
                    transaction.getList("inputDebits", Tag.TAG_COMPOUND),
                    keyReader,
                    false);
            Map<K, CraftingQuantity> finalOutputs = readMap(
                    transaction.getList("finalOutputs", Tag.TAG_COMPOUND),
                    keyReader,
                    false);
            // Zero values are kept in after because a zero there tells commit to remove the key.
            // Dropping it would leave the old amount in place after recovery.
            Map<K, CraftingQuantity> after = readMap(
                    transaction.getList("after", Tag.TAG_COMPOUND),
                    keyReader,
                    true);
            Receipt<K> receipt = new Receipt<>(
                    transaction.getUUID("id"),
                    state,
                    inputDebits,
                    finalOutputs,
                    after);
            receipts.put(receipt.transactionId(), receipt);
            // Rebuilds the reservations, so a batch that was pending at save time still blocks
            // other batches on its keys until it is recovered.
            if (state == ReceiptState.PREPARED) {
                reservedKeys.addAll(after.keySet());
            }
        }
        trimReceipts();
    }

    /**
     * Resolves a pending receipt by id without its PreparedBatch handle, for example an id listed
     * by pendingTransactionIds after load. Any id that is not PREPARED throws.
     */
    public synchronized void recover(UUID transactionId, RecoveryAction action) {
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(action, "action");
        Receipt<K> receipt = receipts.get(transactionId);
        if (receipt == null || receipt.state() != ReceiptState.PREPARED) {
            throw new IllegalStateException("transaction is not pending: " + transactionId);
        }
        if (action == RecoveryAction.COMMIT) {
            commit(receipt);
        } else {
            rollback(receipt);
        }
    }

    public synchronized void add(K key, CraftingQuantity value) {
        Objects.requireNonNull(key, "key");
        requireNonNegative(value, "value");
        // Rejected because commit overwrites the key with the amount fixed at prepare time, which
        // would discard this addition.
        if (reservedKeys.contains(key)) {
            throw new IllegalStateException("quantity is reserved by a prepared batch");
        }
        if (!value.isZero()) {
            amounts.merge(key, value, CraftingQuantity::add);
        }
    }

    @Override
    public synchronized Optional<PreparedBatch<K>> prepare(
            Map<K, CraftingQuantity> inputDebits,
            Map<K, CraftingQuantity> finalOutputs) {
        Objects.requireNonNull(inputDebits, "inputDebits");
        Objects.requireNonNull(finalOutputs, "finalOutputs");
        inputDebits.forEach((key, value) -> validateEntry(key, value, "input debit"));
        finalOutputs.forEach((key, value) -> validateEntry(key, value, "final output"));

        Set<K> affectedKeys = new HashSet<>(inputDebits.keySet());
        affectedKeys.addAll(finalOutputs.keySet());
        // A batch that touches a reserved key is refused rather than queued, because its after
        // values would be computed from amounts that the pending batch will overwrite.
        if (affectedKeys.stream().anyMatch(reservedKeys::contains)) {
            return Optional.empty();
        }
        // Only debits are checked against the stored amount. Reserved keys were already ruled out
        // above, so the stored amount equals the available amount here.
        for (Map.Entry<K, CraftingQuantity> entry : inputDebits.entrySet()) {
            if (amount(entry.getKey()).compareTo(entry.getValue()) < 0) {
                return Optional.empty();
            }
        }

        // Stores each affected key's resulting amount instead of the deltas. For example, amount
        // 10 with debit 4 and credit 3 gives after 7. A debit of 10 with no credit gives 0, which
        // commit turns into removal.
        Map<K, CraftingQuantity> after = new HashMap<>();
        for (K key : affectedKeys) {
            CraftingQuantity next = amount(key);
            CraftingQuantity debit = inputDebits.getOrDefault(key, CraftingQuantity.zero());
            CraftingQuantity credit = finalOutputs.getOrDefault(key, CraftingQuantity.zero());
            if (!debit.isZero()) {
                next = next.subtract(debit);
            }
            if (!credit.isZero()) {
                next = next.add(credit);
            }
            after.put(key, next);
        }
        UUID transactionId = UUID.randomUUID();
        Receipt<K> receipt = new Receipt<>(
                transactionId,
                ReceiptState.PREPARED,
                Map.copyOf(inputDebits),
                Map.copyOf(finalOutputs),
                Map.copyOf(after));
        // Nothing in amounts changes here. The reservation is what keeps add and other prepares
        // away from these keys until commit or rollback.
        reservedKeys.addAll(affectedKeys);
        receipts.put(transactionId, receipt);
        // Trimming after the insert can evict only resolved receipts, never this new PREPARED one.
        trimReceipts();
        return Optional.of(new PreparedLedgerBatch(transactionId));
    }

    /**
     * Writes the amounts, releases the keys and marks the receipt COMMITTED within one locked
     * call, so no caller sees released keys with stale amounts.
     */
    private void commit(Receipt<K> receipt) {
        receipt.after().forEach((key, value) -> {
            if (value.isZero()) {
                amounts.remove(key);
            } else {
                amounts.put(key, value);
            }
        });
        reservedKeys.removeAll(receipt.after().keySet());
        receipts.put(receipt.transactionId(), receipt.withState(ReceiptState.COMMITTED));
    }

    /**
     * Amounts are untouched because prepare never changed them. Releasing the keys and marking the
     * receipt is enough.
     */
    private void rollback(Receipt<K> receipt) {
        reservedKeys.removeAll(receipt.after().keySet());
        receipts.put(receipt.transactionId(), receipt.withState(ReceiptState.ROLLED_BACK));
    }

    private static <K> net.minecraft.nbt.ListTag writeMap(
            Map<K, CraftingQuantity> values,
            Function<? super K, CompoundTag> keyWriter) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        values.forEach((key, value) -> {
            // The key compound and its quantity share one tag. readMap reads the quantity from the
            // same compound it passes to keyReader.
            CompoundTag entry = Objects.requireNonNull(keyWriter.apply(key), "encoded key").copy();
            entry.put("quantity", value.toTag());
            list.add(entry);
        });
        return list;
    }

    private static <K> Map<K, CraftingQuantity> readMap(
            net.minecraft.nbt.ListTag list,
            Function<CompoundTag, ? extends K> keyReader,
            boolean keepZeroValues) {
        Map<K, CraftingQuantity> result = new LinkedHashMap<>();
        readMap(list, keyReader, result, keepZeroValues);
        return Map.copyOf(result);
    }

    /**
     * Skips entries that lack a quantity compound, whose key reads as null, or whose quantity
     * fails to parse. When a key repeats, the last entry wins.
     */
    private static <K> void readMap(
            net.minecraft.nbt.ListTag list,
            Function<CompoundTag, ? extends K> keyReader,
            Map<K, CraftingQuantity> target,
            boolean keepZeroValues) {
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            if (!entry.contains("quantity", Tag.TAG_COMPOUND)) {
                continue;
            }
            K key = keyReader.apply(entry);
            if (key == null) {
                continue;
            }
            CraftingQuantity quantity;
            try {
                quantity = CraftingQuantity.fromTag(entry.getCompound("quantity"));
            } catch (RuntimeException failure) {
                continue;
            }
            if (keepZeroValues || !quantity.isZero()) {
                target.put(key, quantity);
            }
        }
    }

    /**
     * Repeatedly finds the first non-PREPARED receipt from the front and removes it until the size
     * fits. If only PREPARED receipts remain, it stops with the map still over the cap.
     */
    private void trimReceipts() {
        while (receipts.size() > MAX_RECEIPTS) {
            UUID oldest = receipts.entrySet().stream()
                    .filter(entry -> entry.getValue().state() != ReceiptState.PREPARED)
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            if (oldest == null) {
                return;
            }
            receipts.remove(oldest);
        }
    }

    private static <K> void validateEntry(K key, CraftingQuantity value, String name) {
        Objects.requireNonNull(key, name + " key");
        requireNonNegative(value, name);
    }

    private static void requireNonNegative(CraftingQuantity value, String name) {
        Objects.requireNonNull(value, name);
        if (value.signum() < 0) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
    }

    /**
     * Handle returned by prepare. It locks on the ledger itself, which is the same monitor the
     * synchronized ledger methods use.
     */
    private final class PreparedLedgerBatch implements PreparedBatch<K> {
        private final UUID transactionId;
        /**
         * Set after a successful resolve, so a second commit or rollback on this handle throws.
         */
        private boolean resolved;

        private PreparedLedgerBatch(UUID transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        public void commit() {
            synchronized (FluxQuantityLedger.this) {
                requireUnresolved();
                Receipt<K> receipt = receipts.get(transactionId);
                // Also fails when the receipt was already resolved through recover, or was cleared
                // by load.
                if (receipt == null || receipt.state() != ReceiptState.PREPARED) {
                    throw new IllegalStateException("prepared ledger receipt is unavailable");
                }
                FluxQuantityLedger.this.commit(receipt);
                resolved = true;
            }
        }

        @Override
        public void rollback() {
            synchronized (FluxQuantityLedger.this) {
                requireUnresolved();
                Receipt<K> receipt = receipts.get(transactionId);
                if (receipt == null || receipt.state() != ReceiptState.PREPARED) {
                    throw new IllegalStateException("prepared ledger receipt is unavailable");
                }
                FluxQuantityLedger.this.rollback(receipt);
                resolved = true;
            }
        }

        private void requireUnresolved() {
            if (resolved) {
                throw new IllegalStateException("prepared batch is already resolved");
            }
        }
    }

    public enum ReceiptState {
        PREPARED,
        COMMITTED,
        ROLLED_BACK
    }

    public enum RecoveryAction {
        COMMIT,
        ROLLBACK
    }

    public record Receipt<K>(
            UUID transactionId,
            ReceiptState state,
            Map<K, CraftingQuantity> inputDebits,
            Map<K, CraftingQuantity> finalOutputs,
            Map<K, CraftingQuantity> after) {

        /**
         * Turns the three maps into immutable copies; Map.copyOf throws on a null map, key or
         * value.
         */
        public Receipt {
            Objects.requireNonNull(transactionId, "transactionId");
            Objects.requireNonNull(state, "state");
            inputDebits = Map.copyOf(inputDebits);
            finalOutputs = Map.copyOf(finalOutputs);
            after = Map.copyOf(after);
        }

        private Receipt<K> withState(ReceiptState next) {
            return new Receipt<>(transactionId, next, inputDebits, finalOutputs, after);
        }
    }
}
