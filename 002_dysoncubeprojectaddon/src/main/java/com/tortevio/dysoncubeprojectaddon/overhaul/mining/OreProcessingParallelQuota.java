/*
 * Limits how much ore-processing work may be charged per game tick against a caller-supplied cap,
 * and persists its state in NBT. Direct charges go straight into the current tick's usage, while
 * reservations hold quota in a pending ledger until they are completed or refunded. Completing
 * moves the held amount into the usage of the completing tick, and refunding only releases the
 * hold. Settled receipts stay in a finished ledger so that a repeated call with the same id and
 * outcome succeeds again without changing anything. State that fails to read is kept as a raw tag,
 * and from then on every operation refuses and `write` writes that tag back unchanged.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.BigNumberNbt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

/**
 * Per-game-tick processing quota with persisted reservations, settled receipts and protected
 * receipt ids for ore processing.
 */
public final class OreProcessingParallelQuota {
    public static final String NBT_KEY = "processingParallelQuota";
    /**
     * `read` rejects any other version number, which makes the quota unreadable.
     */
    private static final int VERSION = 1;
    /**
     * `reserve` refuses new ids once this many are pending, and `decode` rejects longer pending
     * lists.
     */
    public static final int MAX_PENDING = 1024;
    /**
     * Caps the unprotected finished receipts kept after trimming and also the number of protected
     * ids, while `decode` accepts finished lists up to twice this size.
     */
    public static final int MAX_FINISHED = 1024;

    public enum Phase { PENDING, COMPLETED, REFUNDED }

    public record Receipt(UUID id, CraftingQuantity amount, Phase phase) {
        public Receipt {
            // `validId` rejects null and the UUID whose two 64-bit halves are both zero.
            if (!validId(id)) throw invalid();
        }
    }

    /**
     * Holds reservations that still occupy quota, in insertion order.
     */
    private final Map<UUID, Receipt> pending = new LinkedHashMap<>();
    /**
     * Kept in settlement order, so `trimFinished` removes the oldest unprotected receipts first.
     */
    private final Map<UUID, Receipt> finished = new LinkedHashMap<>();
    /**
     * May hold ids that are not yet, or never become, finished receipts.
     */
    private final Set<UUID> protectedIds = new LinkedHashSet<>();
    /**
     * A new instance gets a random identity, and `read` replaces it with the stored one.
     */
    private UUID identity = UUID.randomUUID();
    /**
     * Stays false until the first `advance`, and `read` then requires zero usage and empty
     * ledgers.
     */
    private boolean hasPeriod;
    private long gameTime;
    /**
     * Counts only for the tick in `gameTime`; in any other tick it is treated as zero.
     */
    private BigNumber used = new BigNumber(0L);
    /**
     * Always equals the sum of the pending amounts, rebuilt by `recalculateHeld` and never written
     * to NBT.
     */
    private BigNumber held = new BigNumber(0L);
    private Tag unreadable;

    /** Identity of this quota; unreadable quota state has no identity. */
    public UUID identity() { return unreadable == null ? identity : null; }

    public Receipt receipt(UUID requestId) {
        // Looks in the pending ledger first and falls back to the finished ledger.
        if (unreadable != null) return null;
        Receipt receipt = pending.get(requestId);
        return receipt == null ? finished.get(requestId) : receipt;
    }

    public List<Receipt> pending() {
        return unreadable == null ? List.copyOf(pending.values()) : List.of();
    }

    /** Protects a receipt id from automatic finished-ledger pruning. */
    public boolean protect(UUID requestId) {
        if (unreadable != null || !validId(requestId)) return false;
        // An id that is already protected still succeeds when the set is full.
        if (protectedIds.contains(requestId)) return true;
        if (protectedIds.size() >= MAX_FINISHED) return false;
        return protectedIds.add(requestId);
    }

    public boolean release(UUID requestId) {
        if (unreadable != null || !validId(requestId)) return false;
        // Removing an id that was never protected still returns true, and the trim may evict the
        // released id at once if the unprotected count is over the cap.
        protectedIds.remove(requestId);
        trimFinished();
        return true;
    }

    /**
     * Returns the remaining integer quota for an integral cap, counting pending holds and the
     * usage of the current tick. Invalid or backwards state never grants quota.
     */
    public BigNumber remaining(long time, BigNumber cap) {
        // Holds count in every tick but usage only in its own tick. With cap 10, held 3 and used 4
        // at tick 100, this returns 3 at tick 100 and 7 at tick 101. A time earlier than the
        // recorded tick yields zero.
        if (unreadable != null || !wholeAmount(cap, true) || backwards(time)) return new BigNumber(0L);
        BigNumber effectiveUsed = held.deepCopy();
        if (hasPeriod && gameTime == time) effectiveUsed.add(used.deepCopy());
        if (cap.compareTo(effectiveUsed) <= 0) return new BigNumber(0L);
        return cap.deepCopy().subtract(effectiveUsed);
    }

    public UUID reserve(long time, BigNumber amount, BigNumber cap, Runnable marker) {
        UUID id;
        // Draws ids until one is free in all three sets, and returns null instead of an id when
        // the reservation is refused.
        do { id = UUID.randomUUID(); }
        while (pending.containsKey(id) || finished.containsKey(id) || protectedIds.contains(id));
        return reserve(id, time, amount, cap, marker) ? id : null;
    }

    /** Reserves quota under the given id; repeating an identical pending reservation succeeds again. */
    public boolean reserve(UUID requestId, long time, BigNumber amount, BigNumber cap, Runnable marker) {
        if (unreadable != null || !validId(requestId) || marker == null || !wholeAmount(amount, false)) return false;
        Receipt existing = pending.get(requestId);
        // A repeat must match the pending amount exactly; it then reruns the marker without adding
        // a second hold, and a different amount fails.
        if (existing != null) return existing.amount().equals(CraftingQuantity.from(amount)) && retry(existing, Phase.PENDING, marker);
        // An id that is already settled can never be reserved again, and `accepts` checks the
        // amount against `remaining`.
        if (!finished.containsKey(requestId) && pending.size() < MAX_PENDING && accepts(time, amount, cap, marker)) {
            CraftingQuantity quantity = CraftingQuantity.from(amount);
            BigNumber updatedHeld = held.deepCopy().add(quantity.toFluxValue());
            // `advance` only resets the usage of an older tick and leaves holds alone.
            advance(time);
            pending.put(requestId, new Receipt(requestId, quantity, Phase.PENDING));
            held = updatedHeld;
            marker.run();
            return true;
        }
        return false;
    }

    public boolean consumeAutomatic(long time, BigNumber amount, BigNumber cap, Runnable marker) {
        if (!accepts(time, amount, cap, marker)) return false;
        // Earlier usage carries over only within the same tick, matching the reset that `advance`
        // performs.
        BigNumber updated = hasPeriod && gameTime == time ? used.deepCopy() : new BigNumber(0L);
        updated.add(amount.deepCopy());
        advance(time);
        used = updated;
        marker.run();
        return true;
    }

    public boolean complete(UUID requestId, long time, Runnable marker) {
        if (unreadable != null || !validId(requestId) || marker == null) return false;
        Receipt retry = finished.get(requestId);
        // A settled id succeeds again only for the same outcome, so completing an id that was
        // refunded returns false.
        if (retry != null) return retry(retry, Phase.COMPLETED, marker);
        Receipt pendingReceipt = pending.get(requestId);
        if (pendingReceipt == null || backwards(time)) return false;
        // The cap is not checked again because the amount was already held. Completion charges it
        // to this tick's usage, and `settle` then drops the hold.
        BigNumber updated = hasPeriod && gameTime == time ? used.deepCopy() : new BigNumber(0L);
        updated.add(pendingReceipt.amount().toFluxValue());
        advance(time);
        used = updated;
        settle(pendingReceipt, Phase.COMPLETED, marker);
        return true;
    }

    public boolean refund(UUID requestId, Runnable marker) {
        if (unreadable != null || !validId(requestId) || marker == null) return false;
        Receipt retry = finished.get(requestId);
        // A refund needs no time because it only releases the hold and leaves usage unchanged.
        if (retry != null) return retry(retry, Phase.REFUNDED, marker);
        Receipt reserved = pending.get(requestId);
        if (reserved == null) return false;
        settle(reserved, Phase.REFUNDED, marker);
        return true;
    }

    public void write(CompoundTag owner) {
        // Writing the raw tag back keeps data that could not be read from being overwritten.
        if (unreadable != null) { owner.put(NBT_KEY, unreadable.copy()); return; }
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", VERSION);
        tag.putUUID("identity", identity);
        tag.putBoolean("hasPeriod", hasPeriod);
        tag.putLong("gameTime", gameTime);
        tag.put("used", used.toTag());
        tag.put("pending", encode(pending));
        tag.put("finished", encode(finished));
        // The key is omitted when the set is empty, which is why `read` expects seven or eight
        // keys.
        if (!protectedIds.isEmpty()) {
            ListTag protectedTag = new ListTag();
            for (UUID id : protectedIds) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("id", id);
                protectedTag.add(entry);
            }
            tag.put("protected", protectedTag);
        }
        owner.put(NBT_KEY, tag);
    }

    public static OreProcessingParallelQuota read(CompoundTag owner) {
        OreProcessingParallelQuota quota = new OreProcessingParallelQuota();
        Tag raw = owner.get(NBT_KEY);
        // With no stored tag the result is a fresh, usable quota.
        if (raw == null) return quota;
        try {
            // The seven fixed keys are version, identity, hasPeriod, gameTime, used, pending and
            // finished, and any extra or missing key is rejected.
            if (!(raw instanceof CompoundTag tag) || (tag.getAllKeys().size() != (tag.contains("protected") ? 8 : 7)) || !tag.contains("version", Tag.TAG_INT) || tag.getInt("version") != VERSION
                    || !tag.hasUUID("identity") || !tag.contains("hasPeriod", Tag.TAG_BYTE) || tag.getByte("hasPeriod") < 0 || tag.getByte("hasPeriod") > 1
                    || !tag.contains("gameTime", Tag.TAG_LONG)) throw invalid();
            quota.identity = tag.getUUID("identity");
            if (!validId(quota.identity)) throw invalid();
            if (tag.contains("protected")) quota.readProtected(tag.get("protected"));
            quota.hasPeriod = tag.getBoolean("hasPeriod"); quota.gameTime = tag.getLong("gameTime");
            quota.used = readAmount(tag.get("used"), true).toFluxValue();
            // Pending is decoded before finished so that `decode` can reject an id that appears in
            // both lists.
            quota.decode(tag.get("pending"), true); quota.decode(tag.get("finished"), false);
            int finishedPermanentRequests = 0;
            for (UUID id : quota.finished.keySet()) {
                if (!quota.protectedIds.contains(id)) finishedPermanentRequests++;
            }
            // The finished list may be up to twice the cap, but no more than the cap of its
            // entries may be unprotected.
            if (finishedPermanentRequests > MAX_FINISHED) throw invalid();
            // A quota with no period must have zero usage and empty ledgers.
            if (!quota.hasPeriod && (quota.gameTime != 0L || !quota.used.isZero() || !quota.pending.isEmpty() || !quota.finished.isEmpty())) throw invalid();
            quota.recalculateHeld();
        } catch (RuntimeException malformed) {
            quota.pending.clear();
            quota.finished.clear();
            quota.protectedIds.clear();
            quota.unreadable = raw.copy();
        }
        return quota;
    }

    private boolean accepts(long time, BigNumber amount, BigNumber cap, Runnable marker) {
        // The amount must be a positive whole number no larger than what `remaining` grants at
        // that time.
        return unreadable == null && marker != null && wholeAmount(amount, false) && amount.compareTo(remaining(time, cap)) <= 0;
    }

    private boolean backwards(long time) { return hasPeriod && time < gameTime; }

    /** Starts a fresh period; pending holds are kept. */
    private void advance(long time) {
        // A call for the same tick keeps the usage already charged.
        if (!hasPeriod || gameTime != time) {
            hasPeriod = true;
            gameTime = time;
            used = new BigNumber(0L);
        }
    }

    private void settle(Receipt attempt, Phase phase, Runnable marker) {
        // The receipt leaves pending and the hold is recomputed before it is recorded as finished,
        // so the hold is never counted together with the settled receipt.
        pending.remove(attempt.id());
        recalculateHeld();
        finished.put(attempt.id(), new Receipt(attempt.id(), attempt.amount(), phase));
        trimFinished();
        marker.run();
    }

    private void trimFinished() {
        int unprotected = unprotectedFinishedCount();
        Iterator<UUID> iterator = finished.keySet().iterator();
        // Walks in insertion order, skipping protected ids, until at most MAX_FINISHED are
        // unprotected; with 1025 unprotected, only the oldest of them is removed.
        while (unprotected > MAX_FINISHED && iterator.hasNext()) {
            if (!protectedIds.contains(iterator.next())) {
                iterator.remove();
                unprotected--;
            }
        }
    }

    private int unprotectedFinishedCount() {
        return (int) finished.keySet().stream().filter(id -> !protectedIds.contains(id)).count();
    }

    private void readProtected(Tag raw) {
        // An empty list may carry the END element type, and any other list must hold compounds.
        if (!(raw instanceof ListTag list) || list.size() > MAX_FINISHED || list.getElementType() != Tag.TAG_COMPOUND && !(list.isEmpty() && list.getElementType() == Tag.TAG_END)) throw invalid();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Each entry must hold only `id`, and `add` returning false turns a duplicate into an
            // error.
            if (entry.getAllKeys().size() != 1 || !entry.hasUUID("id") || !validId(entry.getUUID("id")) || !protectedIds.add(entry.getUUID("id"))) throw invalid();
        }
    }

    private static boolean validId(UUID id) { return id != null && (id.getMostSignificantBits() != 0L || id.getLeastSignificantBits() != 0L); }

    private static boolean retry(Receipt receipt, Phase phase, Runnable marker) {
        // A matching phase reruns the marker without changing any state, and a different phase
        // fails.
        if (receipt.phase() != phase) return false;
        marker.run();
        return true;
    }

    private void recalculateHeld() {
        BigNumber total = new BigNumber(0L);
        for (Receipt receipt : pending.values()) total.add(receipt.amount().toFluxValue());
        held = total;
    }

    private static ListTag encode(Map<UUID, Receipt> receipts) {
        ListTag list = new ListTag();
        for (Receipt receipt : receipts.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", receipt.id());
            entry.put("amount", receipt.amount().toTag());
            entry.putString("phase", receipt.phase().name());
            list.add(entry);
        }
        return list;
    }

    private void decode(Tag raw, boolean activeOnly) {
        if (!(raw instanceof ListTag list) || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) || list.size() > (activeOnly ? MAX_PENDING : MAX_FINISHED * 2)) throw invalid();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.getAllKeys().size() != 3 || !entry.hasUUID("id") || !entry.contains("phase", Tag.TAG_STRING)) throw invalid();
            UUID id = entry.getUUID("id"); CraftingQuantity amount = readAmount(entry.get("amount"), false); Phase phase = Phase.valueOf(entry.getString("phase"));
            // Read as `(phase == PENDING) != activeOnly`: the pending list must contain only
            // PENDING receipts, and the finished list only COMPLETED or REFUNDED ones.
            if (!validId(id) || phase == Phase.PENDING != activeOnly || pending.containsKey(id) || finished.containsKey(id)) throw invalid();
            (activeOnly ? pending : finished).put(id, new Receipt(id, amount, phase));
        }
    }

    private static CraftingQuantity readAmount(Tag raw, boolean allowZero) {
        BigNumber amount = BigNumberNbt.readStrict(raw);
        if (!wholeAmount(amount, allowZero)) throw invalid();
        return CraftingQuantity.from(amount);
    }

    private static boolean wholeAmount(BigNumber amount, boolean allowZero) {
        // Zero is allowed for caps and stored usage but not for amounts that are charged or
        // reserved.
        return amount != null && (allowZero ? amount.signum() >= 0 : amount.signum() > 0) && CraftingQuantity.from(amount).isWholeNumber();
    }

    private static IllegalStateException invalid() { return new IllegalStateException("Invalid ore processing parallel quota"); }
}
