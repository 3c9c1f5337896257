// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage.data;

import java.util.Iterator;

/** A collection of AE stacks keyed by stack type (item/fluid + damage + tag); equal keys merge. */
public interface IItemList<T extends IAEStack<T>> extends Iterable<T> {
    /** Adds to the stored size only. */
    void addStorage(T stack);

    /** The entry with the same key, or null. */
    T findPrecise(T stack);

    int size();

    boolean isEmpty();

    @Override
    Iterator<T> iterator();
}
