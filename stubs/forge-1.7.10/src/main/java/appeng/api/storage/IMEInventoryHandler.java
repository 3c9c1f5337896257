// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.config.AccessRestriction;
import appeng.api.storage.data.IAEStack;

/** An inventory as the network sees it: access, priority and which inserts it takes. */
public interface IMEInventoryHandler<T extends IAEStack<T>> extends IMEInventory<T> {
    AccessRestriction getAccess();

    /** Preferred for this input in the first insert pass. */
    boolean isPrioritized(T input);

    boolean canAccept(T input);

    int getPriority();

    int getSlot();

    /** Takes part in insert pass 1 (prioritized) or 2 (the rest). */
    boolean validForPass(int pass);

    /** The inventory behind this handler (itself unless it wraps one). */
    default IMEInventory<T> getInternal() {
        return this;
    }

    /** The other network this handler reaches (a storage bus on an interface), or null. */
    default IMEInventory<T> getExternalNetworkInventory() {
        return null;
    }

    /** True for inventories that only hold crafting ingredients. */
    default boolean isAutoCraftingInventory() {
        return false;
    }
}
