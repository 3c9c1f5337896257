/*
 * Keeps a journal of debits against an inventory map keyed by resource location, so each
 * transaction id takes material out at most once and is then either refunded or completed. `apply`
 * is the single entry point: a DEBIT subtracts the amount and records a DEBITED receipt, while
 * REFUND adds it back and COMPLETE only finalises it. Repeating a transition that has already
 * happened returns true and leaves the inventory alone. The `pending` counter follows DEBITED
 * receipts. Finished receipts beyond MAX_FINISHED are dropped in journal order unless `protect`
 * holds their id, and `save`/`load` round-trip receipts and protected ids through NBT.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

/** Durable exactly-once debit journal for ore material transfers. */
public final class OreProcessingInputTransactions {
    /**
     * A DEBIT is refused once `pending` reaches MAX_PENDING; MAX_FINISHED caps both the protected
     * id set and the unprotected REFUNDED or COMPLETED receipts kept after trimming.
     */
    public static final int MAX_PENDING = 1024;
    public static final int MAX_FINISHED = 1024;

    public enum Action { DEBIT, REFUND, COMPLETE }
    public enum State { DEBITED, REFUNDED, COMPLETED }

    /**
     * The compact constructor rejects a null id or one whose two halves are both zero, so every
     * stored receipt has a usable key.
     */
    public record Receipt(UUID id, ResourceLocation input, CraftingQuantity amount, State state) {
        public Receipt {
            if (!validId(id)) {
                throw new IllegalArgumentException("invalid ore processing input receipt id");
            }
        }
    }

    /**
     * Insertion order matters: `trimFinished` removes from the front, and finishing a receipt
     * re-inserts it at the back.
     */
    private final Map<UUID, Receipt> receipts = new LinkedHashMap<>();
    /**
     * Ids exempt from trimming; `protect` does not require a receipt to exist, so an id can be
     * protected before its debit.
     */
    private final Set<UUID> protectedIds = new LinkedHashSet<>();
    private final boolean wholeAmountsOnly;
    private int pending;

    public OreProcessingInputTransactions() {
        this(true);
    }

    /**
     * Passing false lets fractional quantities through `apply` and `load`; the public constructor
     * and `load(tag)` use true.
     */
    OreProcessingInputTransactions(boolean wholeAmountsOnly) {
        this.wholeAmountsOnly = wholeAmountsOnly;
    }

    public Receipt get(UUID transactionId) { return receipts.get(transactionId); }

    /**
     * Re-protecting an id returns true even when the set is full; a new id is refused once
     * MAX_FINISHED ids are held.
     */
    public boolean protect(UUID id) {
        if (!validId(id)) return false;
        if (protectedIds.contains(id)) return true;
        if (protectedIds.size() >= MAX_FINISHED) return false;
        return protectedIds.add(id);
    }

    /**
     * Trims afterwards because the released receipt may now count toward MAX_FINISHED; returns
     * true even if the id was never protected.
     */
    public boolean release(UUID id) {
        if (!validId(id)) return false;
        protectedIds.remove(id);
        trimFinished();
        return true;
    }

    /**
     * Applies one journal transition. An invalid id/input/amount/state never
     * changes {@code inventory}.
     */
    public boolean apply(Map<ResourceLocation, BigNumber> inventory, UUID transactionId,
            ResourceLocation input, BigNumber amount, Action action) {
        // All argument checks run before the inventory or journal is read, so a rejected call
        // changes nothing.
        if (!validId(transactionId) || input == null || input.getPath().isEmpty()
                || amount == null || amount.signum() <= 0 || action == null) {
            return false;
        }
        CraftingQuantity quantity = CraftingQuantity.from(amount);
        if (wholeAmountsOnly && !quantity.isWholeNumber()) return false;
        Receipt current = receipts.get(transactionId);
        // A reused id must carry the same input and quantity as its receipt, so a retry has to
        // repeat its original arguments exactly.
        if (current != null && (!current.input().equals(input) || !current.amount().equals(quantity))) {
            return false;
        }
        if (action == Action.DEBIT) {
            // A repeated DEBIT succeeds without touching the inventory while the receipt is
            // DEBITED or COMPLETED, but fails once it is REFUNDED, so a refunded id cannot be
            // debited again.
            if (current != null) return current.state() != State.REFUNDED;
            if (pending >= MAX_PENDING) return false;
            BigNumber available = inventory.get(input);
            if (available == null || available.compareTo(amount) < 0) return false;
            BigNumber remaining = available.deepCopy().subtract(amount.deepCopy());
            // Guards the subtraction result as well as the earlier comparison: with 10 available
            // and 3 requested, remaining is 7 and passes both checks.
            if (remaining.signum() < 0 || remaining.compareTo(available) > 0) return false;
            replace(inventory, input, remaining);
            receipts.put(transactionId, new Receipt(transactionId, input, quantity, State.DEBITED));
            pending++;
            return true;
        }
        // REFUND and COMPLETE need an existing receipt; an id that was never debited fails.
        if (current == null) return false;
        State target = action == Action.REFUND ? State.REFUNDED : State.COMPLETED;
        if (current.state() == target) return true;
        // A receipt in the other finished state cannot switch, so REFUND after COMPLETE (or the
        // reverse) returns false.
        if (current.state() != State.DEBITED) return false;
        if (action == Action.REFUND) {
            // A refund onto an absent entry starts from zero: with no entry and an amount of 3,
            // the item ends at 3.
            BigNumber available = inventory.getOrDefault(input, new BigNumber(0L));
            BigNumber restored = available.deepCopy().add(amount.deepCopy());
            if (restored.compareTo(available) < 0) return false;
            replace(inventory, input, restored);
        }
        // `put` alone would keep the old position in a `LinkedHashMap`, so remove first to move
        // the finished receipt to the back and make it the last candidate for trimming.
        receipts.remove(transactionId);
        receipts.put(transactionId, new Receipt(transactionId, input, quantity, target));
        pending--;
        trimFinished();
        return true;
    }

    /**
     * The "protected" list is written only when non-empty, which `load`'s key-count check relies
     * on.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        ListTag entries = new ListTag();
        receipts.values().forEach(receipt -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", receipt.id());
            entry.putString("input", receipt.input().toString());
            entry.put("amount", receipt.amount().toTag());
            entry.putString("state", receipt.state().name());
            entries.add(entry);
        });
        tag.put("receipts", entries);
        if (!protectedIds.isEmpty()) {
            ListTag list = new ListTag();
            for (UUID id : protectedIds) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("id", id);
                list.add(entry);
            }
            tag.put("protected", list);
        }
        return tag;
    }

    public static OreProcessingInputTransactions load(CompoundTag tag) {
        return load(tag, true);
    }

    /**
     * The top level must hold exactly "version" and "receipts", plus "protected" when present,
     * with at most 3072 compound entries; any mismatch throws rather than returning a partial
     * journal.
     */
    static OreProcessingInputTransactions load(CompoundTag tag, boolean wholeAmountsOnly) {
        OreProcessingInputTransactions result = new OreProcessingInputTransactions(wholeAmountsOnly);
        if (!tag.contains("version", Tag.TAG_INT) || tag.getInt("version") != 1
                || tag.getAllKeys().size() != (tag.contains("protected") ? 3 : 2)
                || !(tag.get("receipts") instanceof ListTag entries)
                || (!entries.isEmpty() && entries.getElementType() != Tag.TAG_COMPOUND)
                || entries.size() > 3072) {
            throw new IllegalStateException("Invalid ore processing input receipts");
        }
        // Protected ids are read before the receipts so the final limit check leaves them out of
        // the finished count.
        if (tag.contains("protected")) result.readProtected(tag.get("protected"));
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            if (entry.getAllKeys().size() != 4 || !entry.hasUUID("id")
                    || !entry.contains("input", Tag.TAG_STRING)
                    || !entry.contains("amount", Tag.TAG_COMPOUND)
                    || !entry.contains("state", Tag.TAG_STRING)) {
                throw new IllegalStateException("Invalid ore processing input receipt");
            }
            UUID id = entry.getUUID("id");
            ResourceLocation input = ResourceLocation.tryParse(entry.getString("input"));
            CompoundTag encodedAmount = entry.getCompound("amount");
            CraftingQuantity amount = CraftingQuantity.fromTag(encodedAmount);
            // An unknown state name makes `State.valueOf` throw IllegalArgumentException, so
            // `load` can fail with that as well as IllegalStateException.
            State state = State.valueOf(entry.getString("state"));
            // The input and amount must re-serialise to exactly the stored text and tag, so only
            // canonical entries load; a zero amount or a repeated id also fails.
            if (!validId(id) || input == null || input.getPath().isEmpty()
                    || !input.toString().equals(entry.getString("input")) || amount.isZero()
                    || (wholeAmountsOnly && !amount.isWholeNumber())
                    || !encodedAmount.equals(amount.toTag())
                    || result.receipts.containsKey(id)) {
                throw new IllegalStateException("Invalid or duplicate ore processing input receipt");
            }
            result.receipts.put(id, new Receipt(id, input, amount, state));
            if (state == State.DEBITED) result.pending++;
        }
        // Limits are checked after all entries are read, so an oversized journal is rejected as a
        // whole.
        if (result.pending > MAX_PENDING || result.unprotectedFinishedCount() > MAX_FINISHED) {
            throw new IllegalStateException("Ore processing input receipt limit exceeded");
        }
        return result;
    }

    /**
     * Walks in journal order and removes unprotected REFUNDED or COMPLETED receipts until at most
     * MAX_FINISHED remain; with 1025 such receipts, only the first is removed.
     */
    private void trimFinished() {
        int finished = unprotectedFinishedCount();
        Iterator<Receipt> iterator = receipts.values().iterator();
        while (finished > MAX_FINISHED && iterator.hasNext()) {
            Receipt receipt = iterator.next();
            if (receipt.state() != State.DEBITED && !protectedIds.contains(receipt.id())) {
                iterator.remove();
                finished--;
            }
        }
    }

    private int unprotectedFinishedCount() {
        return (int) receipts.values().stream()
                .filter(entry -> entry.state() != State.DEBITED && !protectedIds.contains(entry.id()))
                .count();
    }

    /**
     * The list must be empty or hold compounds, each with only an "id"; a repeat makes `add`
     * return false and throws.
     */
    private void readProtected(Tag raw) {
        if (!(raw instanceof ListTag list) || list.size() > MAX_FINISHED
                || !(list.getElementType() == Tag.TAG_COMPOUND
                        || list.isEmpty() && list.getElementType() == Tag.TAG_END)) {
            throw new IllegalStateException("Invalid protected ore processing input receipts");
        }
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            if (entry.getAllKeys().size() != 1 || !entry.hasUUID("id")
                    || !validId(entry.getUUID("id")) || !protectedIds.add(entry.getUUID("id"))) {
                throw new IllegalStateException(
                        "Invalid or duplicate protected ore processing input receipt");
            }
        }
    }

    private static boolean validId(UUID id) {
        return id != null && (id.getMostSignificantBits() != 0L || id.getLeastSignificantBits() != 0L);
    }

    /**
     * A zero balance removes the key, so a full debit leaves no zero entry behind.
     */
    private static void replace(Map<ResourceLocation, BigNumber> inventory,
            ResourceLocation input, BigNumber amount) {
        if (amount.isZero()) inventory.remove(input);
        else inventory.put(input, amount);
    }
}
