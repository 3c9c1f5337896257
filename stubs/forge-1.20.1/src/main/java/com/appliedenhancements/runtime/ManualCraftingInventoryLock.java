// Stand-in for Applied Enhancements (1.20.1): only the members this mod's mixins target.
package com.appliedenhancements.runtime;

import java.util.function.Supplier;

/** Locks inventories for a manual crafting request while its reservations are submitted. */
public final class ManualCraftingInventoryLock {
    private ManualCraftingInventoryLock() {
    }

    /** One reservation of a request. */
    public static final class Reservation {
        /** Runs the reservation's work and returns its result. */
        public Object submit(Supplier<?> asyncWork) {
            return asyncWork.get();
        }
    }
}
