/*
 * Debits item amounts from a caller-supplied balance map under a receipt id, so that repeating a
 * request never withdraws twice. A receipt starts as DEBITED on the first DEBIT and moves once to
 * either REFUNDED or COMPLETED, so DEBIT must come before REFUND or COMPLETE. Finished receipts
 * are kept for replay checks but trimmed oldest-first past a cap, unless `retain` has protected
 * their id. `pending` counts DEBITED receipts and caps outstanding debits. `save` and `load`
 * round-trip receipts and protected ids through NBT.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** Idempotent ore processing input debits, keyed by receipt id. */
public final class OreProcessingInputTransactions
{
    /**
     * Caps, in order, on DEBITED receipts, on protected ids, and on finished unprotected receipts
     * left after trimming.
     */
    private static final int MAX_PENDING = 1024, MAX_PROTECTED = 1024, MAX_FINISHED = 1024;

    public enum Action { DEBIT, REFUND, COMPLETE }

    public enum State { DEBITED, REFUNDED, COMPLETED }

    /**
     * Insertion order matters: trimFinished evicts from the front, and apply re-inserts each
     * finished receipt at the end.
     */
    private final LinkedHashMap<UUID, Receipt> receipts = new LinkedHashMap<>();

    /**
     * Ids exempt from eviction; an id may be protected before any receipt exists for it.
     */
    private final Set<UUID> protectedIds = new LinkedHashSet<>();

    private int pending;

    /**
     * Returns null for ids never debited or already evicted.
     */
    State state(UUID id) {
        Receipt receipt = receipts.get(id);
        return receipt == null ? null : receipt.state;
    }

    /**
     * With protect, the result is true if the id is already protected or fits under the cap, and
     * false once the set is full. Unprotecting returns true even for unknown ids and trims at
     * once, since that receipt may now push the finished count over the cap.
     */
    boolean retain(UUID id, boolean protect) {
        if (!validId(id)) return false;
        if (protect) return protectedIds.contains(id)
                || protectedIds.size() < MAX_PROTECTED && protectedIds.add(id);
        protectedIds.remove(id);
        trimFinished();
        return true;
    }

    /** Debits input on first DEBIT and replays it without duplicating later phases. */
    boolean apply(Map<String, BigDecimal> items, UUID id, String key, BigDecimal amount, Action action) {
        // Each rejected guard returns false without touching items or receipts.
        if (!validId(id) || key == null || key.isEmpty() || !validAmount(amount) || action == null) return false;
        Receipt previous = receipts.get(id);
        // A replay must name the same item and amount; compareTo makes 5 and 5.0 match.
        if (previous != null && (!key.equals(previous.key) || amount.compareTo(previous.amount) != 0)) return false;
        if (action == Action.DEBIT) {
            // A repeated DEBIT withdraws nothing more; it reports true unless the receipt was
            // refunded.
            if (previous != null) return previous.state != State.REFUNDED;
            BigDecimal balance = items.get(key);
            if (pending >= MAX_PENDING || balance == null || balance.compareTo(amount) < 0) return false;
            BigDecimal remainder = balance.subtract(amount);
            // A balance of 10 with amount 10 removes the key; with amount 4 it leaves 6.
            if (remainder.signum() == 0) items.remove(key);
            else items.put(key, remainder);
            receipts.put(id, new Receipt(key, amount, State.DEBITED));
            pending++;
            return true;
        }
        if (previous == null) return false;
        State next = action == Action.REFUND ? State.REFUNDED : State.COMPLETED;
        if (previous.state == next) return true;
        if (previous.state != State.DEBITED) return false;
        // Merge adds to whatever balance now exists, or recreates the key if the debit had removed
        // it.
        if (next == State.REFUNDED) items.merge(key, amount, BigDecimal::add);
        // Removing first moves the receipt to the end, so trimming treats it as the newest.
        receipts.remove(id);
        receipts.put(id, new Receipt(key, amount, next));
        pending--;
        trimFinished();
        return true;
    }

    /**
     * Counts finished, unprotected receipts, then removes them from the oldest until at most
     * MAX_FINISHED remain; DEBITED and protected receipts are never evicted. With 1026 such
     * receipts, the first two qualifying entries go.
     */
    private void trimFinished() {
        int unprotected = 0;
        for (Map.Entry<UUID, Receipt> row : receipts.entrySet()) {
            if (row.getValue().state != State.DEBITED && !protectedIds.contains(row.getKey())) unprotected++;
        }
        Iterator<Map.Entry<UUID, Receipt>> entries = receipts.entrySet().iterator();
        while (unprotected > MAX_FINISHED && entries.hasNext()) {
            Map.Entry<UUID, Receipt> row = entries.next();
            if (row.getValue().state != State.DEBITED && !protectedIds.contains(row.getKey())) {
                entries.remove();
                unprotected--;
            }
        }
    }

    /**
     * Rows are written in insertion order, so eviction order survives a reload.
     */
    NBTTagCompound save() {
        NBTTagCompound root = new NBTTagCompound();
        NBTTagList list = new NBTTagList();
        receipts.forEach((id, entry) -> {
            NBTTagCompound row = new NBTTagCompound();
            row.func_74778_a("id", id.toString());
            row.func_74778_a("item", entry.key);
            if (MiningDecimalNbt.needsBinary(entry.amount)) {
                row.func_74782_a("amount", MiningDecimalNbt.encode(entry.amount));
            } else {
                row.func_74778_a("amount", entry.amount.toString());
            }
            row.func_74778_a("state", entry.state.name());
            list.func_74742_a(row);
        });
        root.func_74782_a("receipts", list);
        NBTTagList retained = new NBTTagList();
        for (UUID id : protectedIds) {
            NBTTagCompound row = new NBTTagCompound();
            row.func_74778_a("id", id.toString());
            retained.func_74742_a(row);
        }
        root.func_74782_a("protected", retained);
        return root;
    }

    /**
     * Rebuilds all state from scratch, throwing IllegalArgumentException on oversized lists,
     * duplicate ids or invalid rows; UUID.fromString and valueOf also throw on malformed text.
     */
    void load(NBTTagCompound root) {
        receipts.clear();
        protectedIds.clear();
        pending = 0;
        NBTTagList retained = root.func_150295_c("protected", 10);
        NBTTagList list = root.func_150295_c("receipts", 10);
        if (retained.func_74745_c() > MAX_PROTECTED || list.func_74745_c() > 3 * MAX_FINISHED)
            throw new IllegalArgumentException("Too many ore processing receipts");
        for (int i = 0; i < retained.func_74745_c(); i++) {
            UUID id = UUID.fromString(retained.func_150305_b(i).func_74779_i("id"));
            if (!validId(id) || !protectedIds.add(id))
                throw new IllegalArgumentException("Invalid retained receipt");
        }
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound row = list.func_150305_b(i);
            UUID id = UUID.fromString(row.func_74779_i("id"));
            String key = row.func_74779_i("item");
            BigDecimal amount = MiningDecimalNbt.decode(row, "amount");
            State state = State.valueOf(row.func_74779_i("state"));
            if (!validId(id) || key.isEmpty() || !validAmount(amount) || receipts.containsKey(id))
                throw new IllegalArgumentException("Invalid ore processing receipt");
            receipts.put(id, new Receipt(key, amount, state));
            // pending is recomputed from the DEBITED rows rather than stored.
            if (state == State.DEBITED && ++pending > MAX_PENDING)
                throw new IllegalArgumentException("Too many pending ore processing receipts");
        }
        // Applies the finished cap to the loaded receipts.
        trimFinished();
    }

    private static boolean validId(UUID id) {
        return id != null && (id.getMostSignificantBits() != 0L || id.getLeastSignificantBits() != 0L);
    }

    private static boolean validAmount(BigDecimal amount) {
        // Amounts must be positive whole numbers that MiningDecimalNbt.supported accepts: 3.00
        // passes, since stripping zeros leaves scale 0, while 2.5 fails.
        return amount != null && amount.signum() > 0
                && MiningDecimalNbt.supported(amount) != null && amount.stripTrailingZeros().scale() <= 0;
    }

    /**
     * Immutable; each state change replaces the receipt.
     */
    private static final class Receipt
    {
        final String key;
        final BigDecimal amount;
        final State state;

        Receipt(String key, BigDecimal amount, State state) {
            this.key = key;
            this.amount = amount;
            this.state = state;
        }
    }
}
