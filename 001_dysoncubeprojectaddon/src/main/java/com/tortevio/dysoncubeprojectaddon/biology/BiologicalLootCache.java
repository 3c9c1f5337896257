package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * A hub's product store: one entry per item kind, each a single-item stack plus an exact count,
 * so a batch of any size fits without stack limits. Indices are list positions, so removing an
 * emptied entry shifts every later index down by one.
 */
final class BiologicalLootCache {

    /**
     * At most this many item kinds, one for each export slot the hub can stage them into. Adding
     * to a kind already held needs no new entry.
     */
    private static final int MAX_ENTRIES = 64;

    /**
     * The key shares the hub's tag with its slotN, exportN, energy and target keys, so it is named
     * to stay clear of them.
     */
    private static final String KEY = "lootCache";

    private final List<Entry> entries = new ArrayList<Entry>();

    int size() {
        return entries.size();
    }

    /**
     * Null outside 0..size-1, so callers can ask for entry 0 of an empty cache.
     */
    Entry get(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /**
     * A fresh stack of the entry's item holding at most one full stack, or null when there is no
     * such entry or it holds less than one item. Nothing is removed.
     */
    ItemStack preview(int index) {
        Entry entry = get(index);
        if (entry == null) {
            return null;
        }
        long count = entry.count.quoteChunk(entry.item.func_77976_d());
        if (count <= 0) {
            return null;
        }
        ItemStack stack = entry.item.func_77946_l();
        stack.field_77994_a = (int) count;
        return stack;
    }

    /**
     * Removes up to amount from the entry and returns what was really removed. An entry no longer
     * in this cache (drained meanwhile) gives zero. An emptied entry is dropped.
     */
    BigNumber extract(Entry entry, BigNumber amount) {
        if (entry == null || amount == null || amount.signum() <= 0 || !holds(entry)) {
            return new BigNumber(0L);
        }
        BigNumber removed = entry.count.extract(entry.count.quote(amount));
        if (entry.count.signum() <= 0) {
            entries.remove(entry);
        }
        return removed;
    }

    /**
     * A new kind needs a free entry. A kind already held takes the amount only when the sum stays
     * exact, the same precision rule the hubs apply to incoming energy; otherwise the small side
     * would be lost.
     */
    boolean canAdd(ItemStack stack, BigNumber amount) {
        if (stack == null || amount == null || amount.signum() <= 0) {
            return false;
        }
        Entry entry = find(stack);
        if (entry == null) {
            return entries.size() < MAX_ENTRIES;
        }
        return entry.count.isZero() || BigNumber.isWithinPrecision(entry.count, amount);
    }

    /**
     * Merges into the entry of an equal item, or appends a new one. It checks no limit, so a
     * refund of reserved input is never lost; producers ask canAdd first.
     */
    void add(ItemStack stack, BigNumber amount) {
        if (stack == null || amount == null || amount.signum() <= 0) {
            return;
        }
        Entry entry = find(stack);
        if (entry != null) {
            entry.count.add(amount.deepCopy());
            return;
        }
        ItemStack kind = stack.func_77946_l();
        kind.field_77994_a = 1;
        entries.add(new Entry(kind, amount.deepCopy()));
    }

    /**
     * Replaces the contents. Entries whose item no longer exists or whose count is not positive
     * are skipped, and repeated kinds merge.
     */
    void read(NBTTagCompound tag) {
        entries.clear();
        // 10 is the compound tag type.
        NBTTagList list = tag.func_150295_c(KEY, 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound saved = list.func_150305_b(i);
            ItemStack item = ItemStack.func_77949_a(saved.func_74775_l("item"));
            BigNumber count = BiologicalHubTile.readAmount(saved, "count");
            if (item != null && count.signum() > 0) {
                add(item, count);
            }
        }
    }

    void write(NBTTagCompound tag) {
        NBTTagList list = new NBTTagList();
        for (Entry entry : entries) {
            NBTTagCompound saved = new NBTTagCompound();
            saved.func_74782_a("item", entry.item.func_77955_b(new NBTTagCompound()));
            saved.func_74782_a("count", entry.count.toTag());
            list.func_74742_a(saved);
        }
        tag.func_74782_a(KEY, list);
    }

    /**
     * Same item, damage and tag; the stack size is ignored. Null never matches.
     */
    static boolean sameItem(ItemStack a, ItemStack b) {
        return a != null && b != null && a.func_77969_a(b) && ItemStack.func_77970_a(a, b);
    }

    private Entry find(ItemStack stack) {
        for (Entry entry : entries) {
            if (sameItem(entry.item, stack)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * By identity, so a stale entry that merely equals a live one is not mistaken for it.
     */
    private boolean holds(Entry entry) {
        for (Entry held : entries) {
            if (held == entry) {
                return true;
            }
        }
        return false;
    }

    /**
     * One item kind: item is a size-1 stack naming the kind, count the exact number held.
     */
    static final class Entry {
        final ItemStack item;
        final BigNumber count;

        private Entry(ItemStack item, BigNumber count) {
            this.item = item;
            this.count = count;
        }
    }
}
