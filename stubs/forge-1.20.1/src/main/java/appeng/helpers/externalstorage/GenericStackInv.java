// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.helpers.externalstorage;

import java.util.Arrays;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** A fixed number of slots, each holding one generic stack (or nothing). */
public class GenericStackInv {
    private final GenericStack[] stacks;
    private final Runnable listener;

    public GenericStackInv(Runnable listener, int size) {
        this.listener = listener;
        this.stacks = new GenericStack[size];
    }

    public int size() {
        return stacks.length;
    }

    public GenericStack getStack(int slot) {
        return stacks[slot];
    }

    public AEKey getKey(int slot) {
        return stacks[slot] == null ? null : stacks[slot].what();
    }

    public long getAmount(int slot) {
        return stacks[slot] == null ? 0 : stacks[slot].amount();
    }

    public void setStack(int slot, GenericStack stack) {
        stacks[slot] = stack == null || stack.amount() <= 0 ? null : stack;
        if (listener != null) listener.run();
    }

    public boolean isEmpty() {
        for (GenericStack stack : stacks) {
            if (stack != null) return false;
        }
        return true;
    }

    /** Adds to the slot if it is empty or holds the same key; returns the amount added. */
    public long insert(int slot, AEKey what, long amount, Actionable mode) {
        GenericStack current = stacks[slot];
        if (what == null || amount <= 0 || current != null && !current.what().equals(what)) return 0;
        if (mode == Actionable.MODULATE) setStack(slot, new GenericStack(what, (current == null ? 0 : current.amount()) + amount));
        return amount;
    }

    /** Takes up to amount from the slot if it holds the key; returns the amount taken. */
    public long extract(int slot, AEKey what, long amount, Actionable mode) {
        GenericStack current = stacks[slot];
        if (current == null || amount <= 0 || !current.what().equals(what)) return 0;
        long taken = Math.min(amount, current.amount());
        if (mode == Actionable.MODULATE) setStack(slot, new GenericStack(what, current.amount() - taken));
        return taken;
    }

    /** Inserts into the slots in order, same key first; returns the amount added. */
    public long insert(AEKey what, long amount, Actionable mode) {
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot] != null && stacks[slot].what().equals(what)) return insert(slot, what, amount, mode);
        }
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot] == null) return insert(slot, what, amount, mode);
        }
        return 0;
    }

    public void clear() {
        Arrays.fill(stacks, null);
        if (listener != null) listener.run();
    }

    public void writeToChildTag(CompoundTag tag, String name) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) list.add(GenericStack.writeTag(stack));
        tag.m_128365_(name, list);
    }

    public void readFromChildTag(CompoundTag tag, String name) {
        ListTag list = tag.m_128437_(name, Tag.TAG_COMPOUND);
        for (int slot = 0; slot < stacks.length; slot++) {
            CompoundTag entry = slot < list.size() ? list.m_128728_(slot) : new CompoundTag();
            stacks[slot] = entry.m_128456_() ? null : GenericStack.readTag(entry);
        }
    }
}
