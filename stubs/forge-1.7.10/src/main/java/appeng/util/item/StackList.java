// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util.item;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

/** IItemList kept in insertion order; each key holds one copied entry that the add methods merge into. */
public final class StackList<T extends IAEStack<T>> implements IItemList<T> {
    private final Map<T, T> entries = new LinkedHashMap<>();

    /** The entry for the key, created empty (size 0) when absent. */
    private T entry(T stack) {
        return entries.computeIfAbsent(stack, IAEStack::empty);
    }

    @Override public void addStorage(T stack) {
        if (stack != null) entry(stack).incStackSize(stack.getStackSize());
    }

    @Override public T findPrecise(T stack) {
        return stack == null ? null : entries.get(stack);
    }

    @Override public int size() { return entries.size(); }

    @Override public boolean isEmpty() { return entries.isEmpty(); }

    @Override public Iterator<T> iterator() { return entries.values().iterator(); }

    @Override public String toString() { return entries.values().toString(); }
}
