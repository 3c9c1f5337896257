/*
 * Keeps a saved ledger of crafting transactions, each aimed at a cell slot (0 to 9) at a dimension
 * name and packed position, and stores one shared instance in the overworld's data storage. A
 * caller gets a random id from prepare, may move it through the external-debit and target-applied
 * steps, and ends it with resolve as committed or rolled back. Each real state change calls
 * setDirty so the world saves it. The map keeps insertion order, which trim uses to drop the
 * oldest finished entries first, and pending() returns the entries that are not yet finished.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class DysonCraftingTransactionSavedData extends SavedData {
    private static final String ID = "dyson_crafting_transactions_addon";
    private static final int SCHEMA = 2;
    /**
     * Limits both the entries load reads and the size trim aims for, though pending entries are
     * never removed, so the map can grow past it.
     */
    private static final int MAX_TRANSACTIONS = 1024;
    private final Map<UUID, Transaction> transactions = new LinkedHashMap<>();

    /**
     * Returns null when there is no server or no overworld. Every dimension resolves to the
     * overworld's storage, so callers in any level share one ledger.
     */
    public static DysonCraftingTransactionSavedData get(Level level) {
        if (level == null || level.getServer() == null) return null;
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return null;
        return overworld.getDataStorage().computeIfAbsent(DysonCraftingTransactionSavedData::load, DysonCraftingTransactionSavedData::new, ID);
    }

    public synchronized UUID prepare(String dimension, long position, int cellSlot, ResourceLocation output,
                                     CraftingQuantity outputAmount, Map<ResourceLocation, CraftingQuantity> inputDebits,
                                     Map<ResourceLocation, CraftingQuantity> finalOutputs) {
        // Only the target and output amount are checked. The two maps are checked in the
        // Transaction constructor, where Map.copyOf rejects a null map, key or value.
        if (dimension == null || dimension.isBlank() || output == null || outputAmount == null
                || outputAmount.signum() <= 0 || cellSlot < 0 || cellSlot >= 10)
            throw new IllegalArgumentException("invalid Dyson crafting transaction target");
        var id = UUID.randomUUID();
        transactions.put(id, new Transaction(id, State.PREPARED, dimension, position, cellSlot,
                output, outputAmount, inputDebits, finalOutputs));
        // Trimming runs after the insert, so the new entry counts toward the cap. Because the new
        // entry is PREPARED and therefore pending, it is never the one removed.
        trim(); setDirty(); return id;
    }

    public synchronized void resolve(UUID id, State state) {
        // Only terminal states are accepted. Whether one is reachable still depends on canAdvance:
        // from TARGET_APPLIED only COMMITTED works.
        if (state != State.COMMITTED && state != State.ROLLED_BACK)
            throw new IllegalArgumentException("prepared transaction requires a terminal state");
        advance(id, state);
    }

    public synchronized void markExternalDebited(UUID id) { advance(id, State.EXTERNAL_DEBITED); }

    public synchronized void markTargetApplied(UUID id) { advance(id, State.TARGET_APPLIED); }

    public synchronized List<Transaction> pending() {
        return transactions.values().stream().filter(transaction -> transaction.state().pending()).toList();
    }

    /**
     * An unknown id throws. Asking for the state already held returns without marking dirty, so
     * repeated calls for the same step do nothing.
     */
    private void advance(UUID id, State next) {
        var current = transactions.get(id);
        if (current == null) throw new IllegalStateException("crafting transaction is not pending: " + id);
        if (current.state() == next) return;
        if (!canAdvance(current.state(), next))
            throw new IllegalStateException("invalid crafting transaction transition: " + current.state() + " -> " + next);
        transactions.put(id, current.withState(next)); setDirty();
    }

    /**
     * Transitions only move forward. For example, PREPARED to EXTERNAL_DEBITED to TARGET_APPLIED
     * to COMMITTED is allowed, and PREPARED may jump straight to any later state. EXTERNAL_DEBITED
     * cannot jump to COMMITTED, and TARGET_APPLIED cannot roll back.
     */
    private static boolean canAdvance(State current, State next) {
        return switch (current) {
            case PREPARED -> next == State.EXTERNAL_DEBITED || next == State.TARGET_APPLIED
                    || next == State.COMMITTED || next == State.ROLLED_BACK;
            case EXTERNAL_DEBITED -> next == State.TARGET_APPLIED || next == State.ROLLED_BACK;
            case TARGET_APPLIED -> next == State.COMMITTED;
            case COMMITTED, ROLLED_BACK -> false;
        };
    }

    public synchronized Transaction get(UUID id) {
        return transactions.get(id);
    }

    /**
     * Reads at most the first 1024 list entries. It skips an entry that has no id, has an
     * unparsable output, lacks outputAmount, names an unknown state or has a slot outside 0 to 9.
     * The dimension string is taken as stored.
     */
    public static DysonCraftingTransactionSavedData load(CompoundTag tag) {
        var data = new DysonCraftingTransactionSavedData();
        var list = tag.getList("transactions", Tag.TAG_COMPOUND);
        for (int index = 0; index < Math.min(list.size(), MAX_TRANSACTIONS); ++index) {
            var entry = list.getCompound(index);
            if (!entry.hasUUID("id")) continue;
            var output = ResourceLocation.tryParse(entry.getString("output"));
            if (output == null || !entry.contains("outputAmount", Tag.TAG_COMPOUND)) continue;
            final State state;
            try { state = State.valueOf(entry.getString("state")); }
            catch (IllegalArgumentException failure) { continue; }
            int slot = entry.getInt("cellSlot");
            if (slot < 0 || slot >= 10) continue;
            data.transactions.put(entry.getUUID("id"), new Transaction(entry.getUUID("id"), state,
                    entry.getString("dimension"), entry.getLong("position"), slot, output,
                    CraftingQuantity.fromTag(entry.getCompound("outputAmount")),
                    readAmounts(entry.getList("inputDebits", Tag.TAG_COMPOUND)),
                    readAmounts(entry.getList("finalOutputs", Tag.TAG_COMPOUND))));
        }
        return data;
    }

    /**
     * Writes the schema number and every transaction in map order, finished ones included. load
     * reads the same keys but never reads "schema".
     */
    @Override public synchronized CompoundTag m_7176_(CompoundTag tag) {
        tag.putInt("schema", SCHEMA);
        var list = new ListTag();
        transactions.values().forEach(transaction -> {
            var entry = new CompoundTag();
            entry.putUUID("id", transaction.id()); entry.putString("state", transaction.state().name());
            entry.putString("dimension", transaction.dimension()); entry.putLong("position", transaction.position());
            entry.putInt("cellSlot", transaction.cellSlot());
            entry.putString("output", transaction.output().toString()); entry.put("outputAmount", transaction.outputAmount().toTag());
            entry.put("inputDebits", writeAmounts(transaction.inputDebits()));
            entry.put("finalOutputs", writeAmounts(transaction.finalOutputs()));
            list.add(entry);
        });
        tag.put("transactions", list); return tag;
    }

    /**
     * Each pass removes the first finished entry in insertion order. For example, with 1025
     * entries whose oldest is COMMITTED, that entry goes and the loop stops at 1024. If all
     * entries are pending, the loop gives up and leaves the map above the cap.
     */
    private void trim() {
        while (transactions.size() > MAX_TRANSACTIONS) {
            var candidate = transactions.entrySet().stream()
                    .filter(entry -> !entry.getValue().state().pending()).map(Map.Entry::getKey).findFirst().orElse(null);
            if (candidate == null) return;
            transactions.remove(candidate);
        }
    }

    private static ListTag writeAmounts(Map<ResourceLocation, CraftingQuantity> values) {
        var list = new ListTag();
        values.forEach((id, amount) -> {
            var entry = new CompoundTag(); entry.putString("id", id.toString()); entry.put("amount", amount.toTag()); list.add(entry);
        }); return list;
    }

    /**
     * An entry is dropped when its id does not parse, its amount tag is missing or decoding the
     * amount throws. The result is immutable and does not keep the list order.
     */
    private static Map<ResourceLocation, CraftingQuantity> readAmounts(ListTag list) {
        Map<ResourceLocation, CraftingQuantity> result = new LinkedHashMap<>();
        for (int index = 0; index < list.size(); ++index) {
            var entry = list.getCompound(index);
            var id = ResourceLocation.tryParse(entry.getString("id"));
            if (id != null && entry.contains("amount", Tag.TAG_COMPOUND)) {
                try { result.put(id, CraftingQuantity.fromTag(entry.getCompound("amount"))); }
                catch (RuntimeException ignored) { }
            }
        }
        return Map.copyOf(result);
    }

    public enum State {
        PREPARED, EXTERNAL_DEBITED, TARGET_APPLIED, COMMITTED, ROLLED_BACK;
        /**
         * True for PREPARED, EXTERNAL_DEBITED and TARGET_APPLIED, the states that advance can
         * still change.
         */
        public boolean pending() { return this != COMMITTED && this != ROLLED_BACK; }
    }

    public record Transaction(UUID id, State state, String dimension, long position, int cellSlot,
                              ResourceLocation output, CraftingQuantity outputAmount,
                              Map<ResourceLocation, CraftingQuantity> inputDebits,
                              Map<ResourceLocation, CraftingQuantity> finalOutputs) {
        /**
         * Copying makes both maps immutable even when the caller passes a mutable map. withState
         * passes the already-copied maps back through this constructor.
         */
        public Transaction {
            inputDebits = Map.copyOf(inputDebits); finalOutputs = Map.copyOf(finalOutputs);
        }
        private Transaction withState(State next) {
            return new Transaction(id, next, dimension, position, cellSlot, output,
                    outputAmount, inputDebits, finalOutputs);
        }
    }
}
