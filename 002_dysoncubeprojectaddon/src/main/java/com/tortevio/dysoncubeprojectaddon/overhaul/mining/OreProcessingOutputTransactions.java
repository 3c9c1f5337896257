/*
 * Keeps a journal of credits into an inventory map, so each id adds its whole amount at most once.
 * `credit` adds the amount and records an APPLIED receipt, and a later call with the same id and
 * arguments returns true without adding again. `complete` only moves the receipt to COMPLETED and
 * never touches the inventory. `pending` follows APPLIED receipts, and COMPLETED receipts beyond
 * MAX_FINISHED are trimmed in journal order unless protected. `save`/`load` use the same NBT
 * layout as the input journal, with an "item" key.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.BigNumberNbt;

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

/** Durable exactly-once credit journal for ore processing output. */
public final class OreProcessingOutputTransactions {
    public static final int MAX_PENDING = 1024;
    public static final int MAX_FINISHED = 1024;

    /**
     * There is no refund state; once credited, an amount stays in the inventory.
     */
    public enum State { APPLIED, COMPLETED }
    public record Receipt(UUID id, ResourceLocation item, CraftingQuantity amount, State state) {
        public Receipt {
            // The constructor itself enforces a valid id and item and a positive whole quantity,
            // so loaded receipts are checked again on creation.
            if (!validId(id) || !validItem(item) || amount == null || amount.signum() <= 0
                    || !amount.isWholeNumber() || state == null) {
                throw new IllegalArgumentException("invalid ore processing output receipt");
            }
        }
    }

    private final Map<UUID, Receipt> receipts = new LinkedHashMap<>();
    private final Set<UUID> protectedIds = new LinkedHashSet<>();
    /**
     * Counts APPLIED receipts; `credit` increments it, `complete` decrements it and `load`
     * rebuilds it.
     */
    private int pending;

    public Receipt get(UUID id) { return receipts.get(id); }

    /**
     * Returns true if already protected; a new id is refused at MAX_FINISHED entries.
     */
    public boolean protect(UUID id) {
        if (!validId(id)) return false;
        if (protectedIds.contains(id)) return true;
        if (protectedIds.size() >= MAX_FINISHED) return false;
        return protectedIds.add(id);
    }

    /**
     * Trims afterwards because the released id's receipt may now exceed the finished limit.
     */
    public boolean release(UUID id) {
        if (!validId(id)) return false;
        protectedIds.remove(id);
        trimFinished();
        return true;
    }

    public boolean credit(Map<ResourceLocation, BigNumber> inventory, UUID id,
            ResourceLocation item, BigNumber rawAmount) {
        // `validAmount` yields null for null, non-positive, unconvertible or fractional amounts,
        // which fails the checks below.
        CraftingQuantity amount = validAmount(rawAmount);
        if (inventory == null || !validId(id) || !validItem(item) || amount == null) return false;
        Receipt existing = receipts.get(id);
        // A repeated id returns whether its item and amount match, and never credits again, even
        // after completion.
        if (existing != null) return matches(existing, item, amount);
        if (pending >= MAX_PENDING) return false;
        BigNumber current = inventory.get(item);
        // A key mapped to null, or a negative balance, is refused rather than overwritten.
        if (current == null && inventory.containsKey(item)) return false;
        if (current != null && current.signum() < 0) return false;
        BigNumber before = current == null ? new BigNumber(0L) : current.deepCopy();
        // Example: a current balance of 5 and an amount of 2 gives 7.
        BigNumber after = before.deepCopy().add(amount.toFluxValue());
        // The sum must be positive and not below the previous balance; otherwise nothing is
        // written.
        if (after.signum() <= 0 || after.compareTo(before) < 0) return false;
        inventory.put(item, after);
        receipts.put(id, new Receipt(id, item, amount, State.APPLIED));
        pending++;
        return true;
    }

    /**
     * Needs an existing receipt with matching item and amount; completing twice returns true.
     */
    public boolean complete(UUID id, ResourceLocation item, BigNumber rawAmount) {
        CraftingQuantity amount = validAmount(rawAmount);
        if (!validId(id) || !validItem(item) || amount == null) return false;
        Receipt existing = receipts.get(id);
        if (existing == null || !matches(existing, item, amount)) return false;
        if (existing.state() == State.COMPLETED) return true;
        // Remove then put moves the receipt to the back of the insertion order, so trimming drops
        // older completions first.
        receipts.remove(id);
        receipts.put(id, new Receipt(id, item, amount, State.COMPLETED));
        pending--;
        trimFinished();
        return true;
    }

    /**
     * The "protected" list appears only when non-empty, matching `load`'s expected key count.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        ListTag entries = new ListTag();
        receipts.values().forEach(receipt -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", receipt.id());
            entry.putString("item", receipt.item().toString());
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

    /**
     * A null tag or any structural mismatch throws; the amount is read through
     * `BigNumberNbt.readStrict` and must re-encode to the identical tag.
     */
    public static OreProcessingOutputTransactions load(CompoundTag tag) {
        if (tag == null
                || tag.getAllKeys().size() != (tag.contains("protected") ? 3 : 2)
                || !tag.contains("version", Tag.TAG_INT) || tag.getInt("version") != 1
                || !(tag.get("receipts") instanceof ListTag entries)
                || (!entries.isEmpty() && entries.getElementType() != Tag.TAG_COMPOUND)
                || entries.size() > 3072) {
            throw invalidJournal();
        }
        OreProcessingOutputTransactions result = new OreProcessingOutputTransactions();
        if (tag.contains("protected")) result.readProtected(tag.get("protected"));
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            if (entry.getAllKeys().size() != 4 || !entry.hasUUID("id")
                    || !entry.contains("item", Tag.TAG_STRING)
                    || !entry.contains("amount", Tag.TAG_COMPOUND)
                    || !entry.contains("state", Tag.TAG_STRING)) throw invalidReceipt();
            UUID id = entry.getUUID("id");
            String itemText = entry.getString("item");
            ResourceLocation item = ResourceLocation.tryParse(itemText);
            CompoundTag amountTag = entry.getCompound("amount");
            CraftingQuantity amount = CraftingQuantity.from(BigNumberNbt.readStrict(amountTag));
            // An unknown state name makes `valueOf` throw IllegalArgumentException.
            State state = State.valueOf(entry.getString("state"));
            if (!validId(id) || !validItem(item) || !item.toString().equals(itemText)
                    || amount.signum() <= 0 || !amount.isWholeNumber()
                    || !amountTag.equals(amount.toTag())
                    || result.receipts.containsKey(id)) {
                throw invalidReceipt();
            }
            result.receipts.put(id, new Receipt(id, item, amount, state));
            // Only APPLIED receipts count toward `pending`, matching what `credit` and `complete`
            // maintain.
            if (state == State.APPLIED) result.pending++;
        }
        // Checked after every entry is read, so an over-limit journal fails as a whole.
        if (result.pending > MAX_PENDING || result.unprotectedFinishedCount() > MAX_FINISHED) {
            throw invalidJournal();
        }
        return result;
    }

    private static IllegalStateException invalidJournal() {
        return new IllegalStateException("Invalid ore processing output receipts");
    }

    private static IllegalStateException invalidReceipt() {
        return new IllegalStateException("Invalid or duplicate ore processing output receipt");
    }

    /**
     * Only unprotected COMPLETED receipts are removed, front to back, until the count is at most
     * MAX_FINISHED.
     */
    private void trimFinished() {
        Iterator<Map.Entry<UUID, Receipt>> iterator = receipts.entrySet().iterator();
        int finished = unprotectedFinishedCount();
        while (finished > MAX_FINISHED && iterator.hasNext()) {
            Receipt receipt = iterator.next().getValue();
            if (receipt.state() == State.COMPLETED && !protectedIds.contains(receipt.id())) {
                iterator.remove();
                finished--;
            }
        }
    }

    private int unprotectedFinishedCount() {
        return (int) receipts.values().stream()
                .filter(entry -> entry.state() == State.COMPLETED && !protectedIds.contains(entry.id()))
                .count();
    }

    /**
     * Accepts a list that is empty or holds compounds; each entry must carry only a valid,
     * unrepeated "id".
     */
    private void readProtected(Tag raw) {
        if (!(raw instanceof ListTag list) || list.size() > MAX_FINISHED
                || !(list.getElementType() == Tag.TAG_COMPOUND
                        || list.isEmpty() && list.getElementType() == Tag.TAG_END)) {
            throw invalidJournal();
        }
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            if (entry.getAllKeys().size() != 1 || !entry.hasUUID("id")
                    || !validId(entry.getUUID("id"))
                    || !protectedIds.add(entry.getUUID("id"))) {
                throw invalidReceipt();
            }
        }
    }

    /**
     * Ignores state, so a retry matches both APPLIED and COMPLETED receipts.
     */
    private static boolean matches(Receipt receipt, ResourceLocation item, CraftingQuantity amount) {
        return receipt.item().equals(item) && receipt.amount().equals(amount);
    }

    private static boolean validId(UUID id) {
        return id != null && (id.getMostSignificantBits() != 0L || id.getLeastSignificantBits() != 0L);
    }

    /**
     * A conversion failure from `CraftingQuantity.from` is caught and reported as null instead of
     * propagating.
     */
    private static CraftingQuantity validAmount(BigNumber amount) {
        if (amount == null || amount.signum() <= 0) return null;
        CraftingQuantity quantity;
        try { quantity = CraftingQuantity.from(amount); }
        catch (RuntimeException invalid) { return null; }
        return quantity.isWholeNumber() ? quantity : null;
    }

    private static boolean validItem(ResourceLocation item) {
        return item != null && !item.getPath().isEmpty();
    }
}
