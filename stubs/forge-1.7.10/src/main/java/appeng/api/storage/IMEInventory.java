// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import java.util.Optional;
import java.util.function.Predicate;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;

/** A store of AE stacks. */
public interface IMEInventory<T extends IAEStack<T>> {
    /** Stores the input (only checks with SIMULATE); returns what was not stored, or null. */
    T injectItems(T input, Actionable mode, BaseActionSource src);

    /** Takes up to the request (only checks with SIMULATE); returns what was (or would be) taken, or null. */
    T extractItems(T request, Actionable mode, BaseActionSource src);

    /** Adds every stored stack to out and returns it. */
    IItemList<T> getAvailableItems(IItemList<T> out, int iteration);

    /** As above, with only the stacks the filter accepts. */
    default IItemList<T> getAvailableItems(IItemList<T> out, int iteration, Optional<Predicate<T>> filter) {
        if (filter.isEmpty()) return getAvailableItems(out, iteration);
        IItemList<T> all = getAvailableItems(getStackType().createPrimitiveList(), iteration);
        for (T stack : all) {
            if (filter.get().test(stack)) out.addStorage(stack);
        }
        return out;
    }

    /** The stored stack with the request's key, or null. */
    default T getAvailableItem(T request, int iteration) {
        return getAvailableItems(getStackType().createPrimitiveList(), iteration).findPrecise(request);
    }

    IAEStackType<T> getStackType();
}
