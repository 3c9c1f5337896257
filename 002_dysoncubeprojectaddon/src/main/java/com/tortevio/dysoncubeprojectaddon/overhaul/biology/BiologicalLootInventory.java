/*
 * Holds item amounts as BigNumber counters, one entry per distinct item-and-tag combination, and
 * exposes them as indexed slots for extraction and transfer. Each entry keeps a one-item prototype
 * stack plus its amount; slots are positions in the entry list, so removing an emptied entry
 * shifts later slots down by one. Debits go through BigNumberEnergyBuffer quotes; the
 * count-limited methods return ordinary stacks and the exact methods return BigNumber amounts.
 * save and load carry the list through NBT.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyBuffer;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class BiologicalLootInventory {
    /**
     * The reported slot count never drops below 9; slots past the last entry read as empty.
     */
    private static final int MINIMUM_SLOTS = 9;
    private final List<Entry> entries = new ArrayList<>();

    public void add(ItemStack stack, BigNumber amount) {
        // Null, empty and non-positive inputs are ignored without effect.
        if (stack == null || stack.m_41619_() || amount == null || amount.signum() <= 0) {
            return;
        }
        // add is the only place entries are created, and it merges into a matching item-and-tag
        // entry first, so at most one entry exists per such pair.
        for (Entry entry : entries) {
            if (ItemStack.m_150942_(entry.stack, stack)) {
                entry.amount.add(amount.deepCopy());
                return;
            }
        }
        // A count-1 copy is the prototype; the real quantity lives only in amount, and new items
        // take the next slot at the end.
        entries.add(new Entry(stack.m_255036_(1), amount.deepCopy()));
    }

    public int getSlots() {
        return Math.max(MINIMUM_SLOTS, entries.size());
    }

    public ItemStack getStackInSlot(int slot) {
        Entry entry = entry(slot);
        if (entry == null) return ItemStack.f_41583_;
        // quoteChunk is capped at Integer.MAX_VALUE so the count fits a stack size; a non-positive
        // quote shows as an empty stack.
        long count = entry.amount.quoteChunk(Integer.MAX_VALUE);
        return count <= 0 ? ItemStack.f_41583_ : entry.stack.m_255036_((int) count);
    }

    public ItemStack extract(int slot, int requested, boolean simulate) {
        if (requested <= 0) return ItemStack.f_41583_;
        Entry entry = entry(slot);
        if (entry == null) return ItemStack.f_41583_;
        BigNumber debit = BigNumberEnergyBuffer.quoteDebit(entry.amount, BigNumber.valueOf(requested));
        long count = debit.getEnergyStoredLong();
        if (count <= 0) return ItemStack.f_41583_;
        // Simulation returns the same stack without changing the amount; a real extraction drops
        // the entry once it reaches zero.
        if (!simulate) {
            entry.amount.subtract(BigNumber.valueOf(count));
            if (entry.amount.signum() <= 0) entries.remove(entry);
        }
        return entry.stack.m_255036_((int) count);
    }

    public int transferStack(int slot, Consumer<ItemStack> insertion) {
        Entry entry = entry(slot);
        if (entry == null || insertion == null) return 0;
        // Offers up to one stack; whatever the insertion leaves behind is credited back.
        int reserved = (int) BigNumberEnergyBuffer.quoteDebit(entry.amount, BigNumber.valueOf(entry.stack.m_41741_()))
                .getEnergyStoredLong();
        // Gives up when nothing can be reserved or when even a one-item debit quotes as
        // non-positive.
        if (reserved <= 0 || BigNumberEnergyBuffer.quoteDebit(entry.amount, BigNumber.valueOf(1L)).signum() <= 0) {
            return 0;
        }
        ItemStack remainder = entry.stack.m_255036_(reserved);
        // The reserved items are debited before the consumer runs, and the consumer shrinks
        // remainder as it accepts items; if 64 are reserved and it leaves 10, the finally block
        // credits 10 back and 54 is returned. The leftover is also restored if the consumer
        // throws.
        entry.amount.subtract(BigNumber.valueOf(reserved));
        try {
            insertion.accept(remainder);
        } finally {
            if (!remainder.m_41619_()) entry.amount.add(BigNumber.valueOf(remainder.m_41613_()));
            if (entry.amount.signum() <= 0) entries.remove(entry);
        }
        return reserved - remainder.m_41613_();
    }

    public int transferFirstInsertable(Consumer<ItemStack> insertion) {
        if (insertion == null) return 0;
        // Slots are tried in order and the first that moves anything ends the call, so at most one
        // stack moves.
        for (int slot = 0; slot < entries.size(); slot++) {
            int transferred = transferStack(slot, insertion);
            if (transferred > 0) return transferred;
        }
        return 0;
    }

    /** Remove a complete {@link BigNumber} quote from a slot, never limited by item max stack size. */
    public BigNumber extractExact(int slot, BigNumber maximum, boolean simulate) {
        Entry entry = entry(slot);
        if (entry == null || maximum == null || maximum.signum() <= 0) return new BigNumber(0L);
        BigNumber amount = BigNumberEnergyBuffer.quoteDebit(entry.amount, maximum);
        // A non-positive quote is returned as is; in simulation a positive quote is returned
        // without touching the entry.
        if (amount.signum() <= 0) return amount;
        if (!simulate) {
            entry.amount.subtract(amount.deepCopy());
            if (entry.amount.signum() <= 0) entries.remove(entry);
        }
        return amount;
    }

    /** Exact request against the first matching entry; returns the actual debit. */
    public BigNumber extractMatching(ItemStack prototype, BigNumber maximum, boolean simulate) {
        if (prototype == null || prototype.m_41619_() || maximum == null || maximum.signum() <= 0) {
            return new BigNumber(0L);
        }
        // Because add keeps one entry per item-and-tag pair, the first match is the only match.
        for (int slot = 0; slot < entries.size(); slot++) {
            Entry entry = entries.get(slot);
            if (ItemStack.m_150942_(entry.stack, prototype)) {
                return extractExact(slot, maximum, simulate);
            }
        }
        return new BigNumber(0L);
    }

    /** Immutable view. Stacks and amounts are copied rather than exposed as buffer storage. */
    public List<EntrySnapshot> entries() {
        return entries.stream()
                .map(entry -> new EntrySnapshot(entry.stack.m_41777_(), entry.amount.deepCopy()))
                .toList();
    }

    /** Moves from the first matching entry through {@link BigNumberEnergyBuffer#transfer}; returns its result. */
    public BigNumber transferMatching(ItemStack prototype, BigNumber maximum,
                                   BiFunction<BigNumber, Boolean, BigNumber> receiver,
                                   Consumer<BigNumber> onDebit) {
        if (prototype == null || prototype.m_41619_()) return new BigNumber(0L);
        for (Entry entry : entries) {
            if (!ItemStack.m_150942_(entry.stack, prototype)) continue;
            // The reference is kept so the finally block can tell whether transfer assigned a new
            // balance through the setter; the entry is removed only when a new balance was
            // assigned and it is zero.
            BigNumber initial = entry.amount;
            try {
                return BigNumberEnergyBuffer.transfer(
                        maximum, receiver, () -> entry.amount, balance -> entry.amount = balance, onDebit);
            } finally {
                if (entry.amount != initial && entry.amount.isZero()) entries.remove(entry);
            }
        }
        return new BigNumber(0L);
    }

    public BigNumber total() {
        BigNumber total = new BigNumber(0L);
        // Adding deep copies keeps the running total from sharing an object with any entry's
        // counter.
        for (Entry entry : entries) total.add(entry.amount.deepCopy());
        return total;
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            CompoundTag value = new CompoundTag();
            // Each record stores the prototype stack and its amount separately, since the stack
            // itself always carries count 1.
            value.m_128365_("stack", entry.stack.m_41739_(new CompoundTag()));
            value.m_128365_("amount", entry.amount.toTag());
            list.add(value);
        }
        root.m_128365_("entries", list);
        return root;
    }

    public void load(CompoundTag root) {
        entries.clear();
        // Clearing first means a missing or wrongly typed list loads as an empty inventory.
        if (root == null || !root.m_128425_("entries", Tag.TAG_LIST)) return;
        ListTag list = root.m_128437_("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag value = list.m_128728_(i);
            if (!value.m_128425_("stack", Tag.TAG_COMPOUND)
                    || !value.m_128425_("amount", Tag.TAG_COMPOUND)) continue;
            ItemStack stack = ItemStack.m_41712_(value.m_128469_("stack"));
            BigNumber amount;
            try {
                amount = BigNumber.fromTag(value.m_128469_("amount"));
            } catch (RuntimeException invalid) {
                continue;
            }
            if (!stack.m_41619_() && amount != null && amount.signum() > 0) add(stack, amount);
        }
    }

    private Entry entry(int slot) {
        return slot >= 0 && slot < entries.size() ? entries.get(slot) : null;
    }

    /**
     * stack is the fixed prototype; amount is not final so transferMatching's setter can swap in a
     * new balance object.
     */
    private static final class Entry {
        private final ItemStack stack;
        private BigNumber amount;

        private Entry(ItemStack stack, BigNumber amount) {
            this.stack = stack;
            this.amount = amount;
        }
    }

    public record EntrySnapshot(ItemStack stack, BigNumber amount) {
    }
}
