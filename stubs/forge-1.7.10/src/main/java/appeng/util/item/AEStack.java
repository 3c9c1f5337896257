// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util.item;

import appeng.api.storage.data.IAEStack;

/** Size, requestable count and craftable flag shared by the item and fluid stacks. */
public abstract class AEStack<T extends IAEStack<T>> implements IAEStack<T> {
    private long stackSize;
    private long countRequestable;
    private boolean craftable;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** Copies size, requestable count and craftable flag from another stack. */
    protected void copyCounts(AEStack<?> from) {
        stackSize = from.stackSize;
        countRequestable = from.countRequestable;
        craftable = from.craftable;
    }

    @Override public long getStackSize() { return stackSize; }

    @Override public T setStackSize(long size) {
        stackSize = size;
        return self();
    }

    @Override public void incStackSize(long amount) { stackSize += amount; }

    @Override public boolean isCraftable() { return craftable; }

    @Override public T setCraftable(boolean craftable) {
        this.craftable = craftable;
        return self();
    }

    @Override public long getCountRequestable() { return countRequestable; }

    @Override public T setCountRequestable(long count) {
        countRequestable = count;
        return self();
    }

    @Override public void reset() {
        stackSize = 0;
        countRequestable = 0;
        craftable = false;
    }

    @Override public T empty() {
        T copy = copy();
        copy.reset();
        return copy;
    }

    @Override public boolean isSameType(Object other) { return equals(other); }
}
