package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.integration.ae2lt.AE2LightningResourceKeys;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingOutputTransactions;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Storage of a Dyson cell: one exact, lossless amount per resource id, kept in the stack's cell
 * contents attachment (an "entries" list, with the type count and total written beside it for
 * tooltips and share tags). Outside a batch every call re-reads the stack, so several inventories
 * opened on one stack (drive, IO port, tooltip) never disagree; inside a batch the parsed contents
 * stay in memory and endBatch writes them once. Unreadable contents make the cell refuse
 * everything instead of overwriting them.
 */
public final class DysonStorageCellInventory implements StorageCell, DysonCellStorage {
    /** Counts shown to AE2 are capped at 2^61 - 1, so network totals of many cells cannot overflow. */
    static final long VIEW_LIMIT = 2305843009213693951L;
    /** Batch receipts kept per cell, oldest dropped first (a plain cap, as the output journal's 1024). */
    private static final int MAX_BATCH_RECEIPTS = 1024;
    private static final String ENTRIES = "entries";
    private static final String TYPE_COUNT = "typeCount";
    private static final String TOTAL_DISPLAY = "totalDisplay";
    private static final String NETWORK_SUMMARY = "networkSummary";
    private static final String BATCH_IDENTITY = "batchIdentity";
    private static final String BATCH_RECEIPTS = "batchReceipts";
    private static final String PROCESSING_RECEIPTS = "processingReceipts";

    public enum Kind { ITEM, FLUID }

    /** One stored resource and its exact amount. */
    record ExactEntry(ResourceLocation id, DysonStorageAmount amount) {
    }

    private final ItemStack stack;
    private final ISaveProvider host;
    private final Kind kind;
    private int batchDepth;
    /** The contents held in memory while a batch is open; null outside one or when unreadable. */
    private Contents pending;
    private boolean pendingDirty;

    public DysonStorageCellInventory(ItemStack stack, ISaveProvider host, Kind kind) {
        this.stack = stack;
        this.host = host;
        this.kind = kind;
    }

    /** Opens the cell with the kind its item stands for: fluid cells hold fluids, the rest items. */
    DysonStorageCellInventory(ItemStack stack, ISaveProvider host) {
        this(stack, host, stack.m_41720_() instanceof DysonStorageCellItem cell ? cell.kind()
                : stack.m_41720_() instanceof DysonBulkFluidStorageCellItem ? Kind.FLUID : Kind.ITEM);
    }

    @Override
    public Kind kind() {
        return kind;
    }

    @Override
    public boolean isBulk() {
        return false;
    }

    @Override
    public List<ExactEntry> exactEntries() {
        Contents contents = read();
        if (contents == null) return List.of();
        List<ExactEntry> entries = new ArrayList<>();
        contents.amounts.forEach((id, amount) -> entries.add(new ExactEntry(id, amount)));
        return List.copyOf(entries);
    }

    /**
     * All or nothing: returns the amount when the whole of it fits exactly, ZERO otherwise. A
     * failure while working out the new balance is thrown as InsertBeforeWriteException, since
     * nothing was written yet.
     */
    @Override
    public DysonStorageAmount insertExact(ResourceLocation id, DysonStorageAmount amount, boolean simulate) {
        if (id == null || amount == null || amount.isZero()) return DysonStorageAmount.ZERO;
        Contents contents;
        DysonStorageAmount updated;
        try {
            contents = read();
            if (contents == null || !storable(id)) return DysonStorageAmount.ZERO;
            updated = contents.amounts.getOrDefault(id, DysonStorageAmount.ZERO).credit(amount, true);
        } catch (RuntimeException failure) {
            throw new InsertBeforeWriteException(failure);
        }
        if (updated == null) return DysonStorageAmount.ZERO;
        if (!simulate) {
            contents.amounts.put(id, updated);
            write(contents);
        }
        return amount;
    }

    /** The ledger form used by the wireless outputs: inserts the amount exactly or nothing. */
    BigNumber insertExact(ResourceLocation id, BigNumber amount, boolean simulate) {
        if (amount == null || amount.signum() <= 0) return new BigNumber(0L);
        BigNumber inserted = insertExact(id, DysonStorageAmount.fromLedger(amount), simulate).exactNumber();
        return inserted == null ? new BigNumber(0L) : inserted;
    }

    /** Takes at most the maximum; a request at or above the balance empties the entry. */
    @Override
    public DysonStorageAmount extractExact(ResourceLocation id, DysonStorageAmount maximum, boolean simulate) {
        if (id == null || maximum == null || maximum.isZero()) return DysonStorageAmount.ZERO;
        Contents contents = read();
        DysonStorageAmount stored = contents == null ? null : contents.amounts.get(id);
        if (stored == null) return DysonStorageAmount.ZERO;
        DysonStorageAmount.Debit debit = stored.debit(maximum, true);
        if (debit == null) return DysonStorageAmount.ZERO;
        if (!simulate) {
            if (debit.remaining().isZero()) contents.amounts.remove(id);
            else contents.amounts.put(id, debit.remaining());
            write(contents);
        }
        return debit.amount();
    }

    /** Batches nest; only the outermost endBatch writes, and only when something changed. */
    @Override
    public void beginBatch() {
        if (batchDepth++ == 0) {
            pending = parse(DCPAttachments.DYSON_AE_CELL_CONTENTS.get(stack));
            pendingDirty = false;
        }
    }

    @Override
    public void endBatch() {
        if (batchDepth == 0) throw new IllegalStateException("Dyson cell batch was never begun");
        if (--batchDepth > 0) return;
        Contents done = pending;
        boolean dirty = pendingDirty;
        pending = null;
        pendingDirty = false;
        if (dirty) store(done);
    }

    /** A summary-only stack (a client copy of a huge cell) reports the count written beside it. */
    public int getStoredTypeCount() {
        Contents contents = read();
        return contents != null ? contents.amounts.size()
                : DCPAttachments.DYSON_AE_CELL_CONTENTS.get(stack).m_128451_(TYPE_COUNT);
    }

    public String getTotalDisplay() {
        Contents contents = read();
        if (contents != null) return total(contents);
        String shown = DCPAttachments.DYSON_AE_CELL_CONTENTS.get(stack).m_128461_(TOTAL_DISPLAY);
        return shown.isEmpty() ? "?" : shown;
    }

    /** Whether the whole amount could move in or out in one exact step right now. */
    boolean canApplySingleExactTransfer(ResourceLocation id, BigNumber amount, boolean debit) {
        if (id == null || amount == null || amount.signum() <= 0) return false;
        DysonStorageAmount requested = DysonStorageAmount.fromLedger(amount);
        if (requested.isZero()) return false;
        try {
            DysonStorageAmount moved = debit ? extractExact(id, requested, true) : insertExact(id, requested, true);
            return !moved.isZero() && moved.compareTo(requested) == 0;
        } catch (InsertBeforeWriteException refused) {
            return false;
        }
    }

    ReadSnapshot readSnapshot() {
        Contents contents = read();
        return new ReadSnapshot(this, contents == null ? null : Map.copyOf(contents.amounts));
    }

    UUID existingBatchIdentity() {
        return batchIdentity(false);
    }

    UUID batchIdentity() {
        return batchIdentity(true);
    }

    /**
     * The id that lets batch journals find this cell again wherever it is mounted. With create,
     * a missing one is made and written; an unreadable cell has none.
     */
    UUID batchIdentity(boolean create) {
        Contents contents = read();
        if (contents == null) return null;
        if (contents.root.m_128403_(BATCH_IDENTITY)) return contents.root.m_128342_(BATCH_IDENTITY);
        if (!create) return null;
        UUID identity = UUID.randomUUID();
        contents.root.m_128362_(BATCH_IDENTITY, identity);
        write(contents);
        return identity;
    }

    boolean hasBatchReceipt(UUID transfer) {
        Contents contents = read();
        return contents != null && transfer != null && receipt(contents.root, transfer) != null;
    }

    /**
     * Applies one journaled batch step at most once. A step already recorded only reports whether
     * it matches; a new one moves the whole amount or nothing and writes its receipt together with
     * the new balance.
     */
    boolean applyBatchTransfer(UUID transfer, ResourceLocation item, DysonStorageAmount amount, boolean debit) {
        if (transfer == null || item == null || amount == null || amount.isZero()) return false;
        Contents contents = read();
        if (contents == null) return false;
        CompoundTag recorded = receipt(contents.root, transfer);
        if (recorded != null) return matches(recorded, item, amount, debit);
        DysonStorageAmount stored = contents.amounts.getOrDefault(item, DysonStorageAmount.ZERO);
        DysonStorageAmount updated;
        if (debit) {
            DysonStorageAmount.Debit taken = stored.isZero() ? null : stored.debit(amount, true);
            if (taken == null || taken.amount().compareTo(amount) != 0) return false;
            updated = taken.remaining();
        } else {
            if (!storable(item)) return false;
            updated = stored.credit(amount, true);
            if (updated == null) return false;
        }
        if (updated.isZero()) contents.amounts.remove(item);
        else contents.amounts.put(item, updated);
        ListTag receipts = contents.root.m_128437_(BATCH_RECEIPTS, Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("id", transfer);
        entry.m_128359_("item", item.toString());
        entry.m_128365_("amount", amount.save());
        entry.m_128379_("debit", debit);
        receipts.add(entry);
        while (receipts.size() > MAX_BATCH_RECEIPTS) receipts.remove(0);
        contents.root.m_128365_(BATCH_RECEIPTS, receipts);
        write(contents);
        return true;
    }

    OreProcessingOutputTransactions.Receipt processingOutputReceipt(UUID transfer) {
        Contents contents = read();
        OreProcessingOutputTransactions journal = contents == null ? null : journal(contents.root);
        return journal == null ? null : journal.get(transfer);
    }

    /** Pins (keep) or releases a processing receipt; with commit false it only answers. */
    boolean retainProcessingReceipt(UUID transfer, boolean keep, boolean commit) {
        Contents contents = read();
        OreProcessingOutputTransactions journal = contents == null ? null : journal(contents.root);
        if (journal == null) return false;
        boolean done = keep ? journal.protect(transfer) : journal.release(transfer);
        if (done && commit) {
            contents.root.m_128365_(PROCESSING_RECEIPTS, journal.save());
            write(contents);
        }
        return done;
    }

    /**
     * Credits a processing output once per transfer id (a replay only reports whether it
     * matches), or with complete marks an applied one as done. The receipt and the balance are
     * written together.
     */
    boolean applyProcessingOutput(UUID transfer, ResourceLocation item, BigNumber amount, boolean complete) {
        Contents contents = read();
        OreProcessingOutputTransactions journal = contents == null ? null : journal(contents.root);
        if (journal == null || item == null || amount == null || amount.signum() <= 0) return false;
        if (complete) {
            if (!journal.complete(transfer, item, amount)) return false;
        } else if (journal.get(transfer) != null) {
            return journal.credit(new HashMap<>(), transfer, item, amount);
        } else {
            if (!storable(item)) return false;
            DysonStorageAmount updated = contents.amounts.getOrDefault(item, DysonStorageAmount.ZERO)
                    .credit(DysonStorageAmount.fromLedger(amount), true);
            // The journal records the receipt on a scratch wallet; the cell balance is the real one.
            if (updated == null || !journal.credit(new HashMap<>(), transfer, item, amount)) return false;
            contents.amounts.put(item, updated);
        }
        contents.root.m_128365_(PROCESSING_RECEIPTS, journal.save());
        write(contents);
        return true;
    }

    /**
     * AE2's long view: all or nothing. The one-unit probe of DysonBatchStorageAccess is answered
     * from the key alone, because the exact check has already been made on the full amount.
     */
    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        ResourceLocation id = DysonStorageKeyResolver.id(what, kind);
        if (id == null || amount <= 0L) return 0L;
        if (DysonBatchStorageAccess.isProbe(this, what, amount, mode, false)) {
            return read() != null && storable(id) ? 1L : 0L;
        }
        try {
            return insertExact(id, DysonStorageAmount.finite(amount), mode == Actionable.SIMULATE).isZero() ? 0L : amount;
        } catch (InsertBeforeWriteException refused) {
            return 0L;
        }
    }

    /** Only whole units leave through AE2; the availability scope of Applied Enhancements caps the request. */
    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        ResourceLocation id = DysonStorageKeyResolver.id(what, kind);
        long limit = DysonAelisReservationCompat.extractionLimit(amount);
        if (id == null || limit <= 0L) return 0L;
        if (DysonBatchStorageAccess.isProbe(this, what, amount, mode, true)) {
            Contents contents = read();
            return contents != null && contents.amounts.containsKey(id) ? 1L : 0L;
        }
        long whole = extractExact(id, DysonStorageAmount.finite(limit), true).quote(limit);
        if (whole <= 0L || mode == Actionable.SIMULATE) return Math.max(0L, whole);
        return extractExact(id, DysonStorageAmount.finite(whole), false).quote(whole);
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        Contents contents = read();
        if (contents == null) return;
        contents.amounts.forEach((id, amount) -> {
            AEKey key = DysonStorageKeyResolver.key(id, kind);
            long shown = amount.quote(VIEW_LIMIT);
            if (key != null && shown > 0L) out.add(key, shown);
        });
    }

    /** Cells already holding the key take it first. */
    @Override
    public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
        ResourceLocation id = DysonStorageKeyResolver.id(what, kind);
        Contents contents = id == null ? null : read();
        return contents != null && contents.amounts.containsKey(id);
    }

    @Override
    public Component getDescription() {
        return stack.m_41786_();
    }

    /**
     * Only canonical ids of this kind that resolve back to a key; a Dyson cell never goes inside
     * another, which would nest whole tables in one stack.
     */
    private boolean storable(ResourceLocation id) {
        AEKey key = DysonStorageKeyResolver.key(id, kind);
        return key != null && id.equals(DysonStorageKeyResolver.id(key, kind))
                && !(key instanceof AEItemKey item && item.getItem() instanceof DysonCellItem);
    }

    private Contents read() {
        return batchDepth > 0 && pending != null ? pending
                : parse(DCPAttachments.DYSON_AE_CELL_CONTENTS.get(stack));
    }

    private void write(Contents contents) {
        if (batchDepth > 0) {
            pending = contents;
            pendingDirty = true;
            return;
        }
        store(contents);
    }

    /** Writes entries, type count and total into the root, then the root onto the stack. */
    private void store(Contents contents) {
        ListTag entries = new ListTag();
        contents.amounts.forEach((id, amount) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", id.toString());
            entry.m_128365_("amount", amount.save());
            var lightning = kind == Kind.ITEM ? AE2LightningResourceKeys.resource(id) : null;
            if (lightning != null) entry.m_128365_("key", DysonStorageKeyResolver.lightningIdentity(lightning));
            entries.add(entry);
        });
        contents.root.m_128365_(ENTRIES, entries);
        contents.root.m_128405_(TYPE_COUNT, contents.amounts.size());
        contents.root.m_128359_(TOTAL_DISPLAY, total(contents));
        DCPAttachments.DYSON_AE_CELL_CONTENTS.set(stack, contents.root);
        if (host != null) host.saveChanges();
    }

    private static String total(Contents contents) {
        return DysonStorageAmount.sumForDisplay(contents.amounts.values()).display();
    }

    /**
     * Null for unreadable contents: a network summary (no table), a wrong tag type, an entry
     * without a valid id or a lossless amount, a zero amount, a duplicate id, or a lightning entry
     * whose key does not match its tier.
     */
    private Contents parse(CompoundTag root) {
        if (root.m_128471_(NETWORK_SUMMARY)) return null;
        Map<ResourceLocation, DysonStorageAmount> amounts = new LinkedHashMap<>();
        if (root.m_128441_(ENTRIES)) {
            if (!(root.m_128423_(ENTRIES) instanceof ListTag entries)
                    || !entries.isEmpty() && entries.m_7264_() != Tag.TAG_COMPOUND) return null;
            for (int index = 0; index < entries.size(); index++) {
                CompoundTag entry = entries.m_128728_(index);
                ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
                if (id == null || !entry.m_128425_("amount", Tag.TAG_COMPOUND)
                        || !DysonStorageKeyResolver.supportedEntry(entry, id, kind)) return null;
                DysonStorageAmount amount;
                try {
                    amount = DysonStorageAmountCodec.read(entry.m_128469_("amount"));
                } catch (IllegalArgumentException invalid) {
                    return null;
                }
                if (amount.isZero() || amounts.put(id, amount) != null) return null;
            }
        }
        return new Contents(root, amounts);
    }

    private static CompoundTag receipt(CompoundTag root, UUID transfer) {
        ListTag receipts = root.m_128437_(BATCH_RECEIPTS, Tag.TAG_COMPOUND);
        for (int index = 0; index < receipts.size(); index++) {
            CompoundTag entry = receipts.m_128728_(index);
            if (entry.m_128403_("id") && transfer.equals(entry.m_128342_("id"))) return entry;
        }
        return null;
    }

    private static boolean matches(CompoundTag receipt, ResourceLocation item, DysonStorageAmount amount, boolean debit) {
        if (!item.toString().equals(receipt.m_128461_("item")) || receipt.m_128471_("debit") != debit) return false;
        try {
            return DysonStorageAmountCodec.read(receipt.m_128469_("amount")).compareTo(amount) == 0;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /** The processing receipts, or null when they cannot be read (the cell then refuses them). */
    private static OreProcessingOutputTransactions journal(CompoundTag root) {
        if (!root.m_128441_(PROCESSING_RECEIPTS)) return new OreProcessingOutputTransactions();
        try {
            return OreProcessingOutputTransactions.load(root.m_128469_(PROCESSING_RECEIPTS));
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /** The parsed attachment: the whole root tag and the amounts by id, in stored order. */
    private record Contents(CompoundTag root, Map<ResourceLocation, DysonStorageAmount> amounts) {
    }

    /** A read-only copy of the balances, taken at one moment, for planning against this cell. */
    static final class ReadSnapshot {
        private final DysonStorageCellInventory owner;
        private final Map<ResourceLocation, DysonStorageAmount> amounts;

        private ReadSnapshot(DysonStorageCellInventory owner, Map<ResourceLocation, DysonStorageAmount> amounts) {
            this.owner = owner;
            this.amounts = amounts;
        }

        boolean usable() {
            return amounts != null;
        }

        boolean belongsTo(DysonStorageCellInventory inventory) {
            return owner == inventory;
        }

        /** Whether exactly this amount could be debited from the balance in the snapshot. */
        boolean canExtract(ResourceLocation id, BigNumber amount) {
            if (amounts == null || id == null || amount == null || amount.signum() <= 0) return false;
            DysonStorageAmount stored = amounts.get(id);
            DysonStorageAmount requested = DysonStorageAmount.fromLedger(amount);
            if (stored == null || requested.isZero()) return false;
            DysonStorageAmount.Debit debit = stored.debit(requested, true);
            return debit != null && debit.amount().compareTo(requested) == 0;
        }
    }
}
