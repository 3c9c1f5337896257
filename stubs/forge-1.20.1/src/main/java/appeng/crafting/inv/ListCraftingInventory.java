// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.nbt.ListTag;

/** Amounts held by a crafting CPU (or awaited by its job); tells its listener about every change. */
public class ListCraftingInventory {
    public final KeyCounter list = new KeyCounter();
    private final ChangeListener listener;

    public ListCraftingInventory(ChangeListener listener) {
        this.listener = listener;
    }

    public void insert(AEKey what, long amount, Actionable mode) {
        if (what == null || amount <= 0 || mode == Actionable.SIMULATE) return;
        list.add(what, amount);
        listener.onChange(what);
    }

    /** Takes up to amount of what; returns how much was (or would be) taken. */
    public long extract(AEKey what, long amount, Actionable mode) {
        if (what == null || amount <= 0) return 0;
        long taken = Math.min(amount, list.get(what));
        if (taken <= 0) return 0;
        if (mode == Actionable.MODULATE) {
            if (taken == list.get(what)) list.remove(what);
            else list.remove(what, taken);
            listener.onChange(what);
        }
        return taken;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void clear() {
        var keys = java.util.List.copyOf(list.keySet());
        list.clear();
        keys.forEach(listener::onChange);
    }

    public ListTag writeToNBT() {
        ListTag tag = new ListTag();
        for (Object2LongMap.Entry<AEKey> entry : list) {
            tag.add(GenericStack.writeTag(new GenericStack(entry.getKey(), entry.getLongValue())));
        }
        return tag;
    }

    public void readFromNBT(ListTag tag) {
        list.clear();
        for (int i = 0; i < tag.size(); i++) {
            GenericStack stack = GenericStack.readTag(tag.m_128728_(i));
            if (stack != null && stack.amount() > 0) list.add(stack.what(), stack.amount());
        }
    }

    @FunctionalInterface
    public interface ChangeListener {
        void onChange(AEKey what);
    }
}
