/*
 * Marks the current thread as running an availability check or a crafting submission, so storage
 * code can ask active, submitting and extractionLimit which kind of call it is serving. within
 * sets the scope only while the supplier runs, then restores the outer scope or removes the thread
 * local.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.util.function.Supplier;

public final class DysonAelisReservationCompat {
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private DysonAelisReservationCompat() {
    }

    public static <T> T availability(Supplier<T> action) {
        return within(Scope.AVAILABILITY, action);
    }

    public static <T> T submission(Supplier<T> action) {
        return within(Scope.SUBMISSION, action);
    }

    static boolean active() {
        return ACTIVE.get() != null;
    }

    static boolean submitting() {
        return ACTIVE.get() == Scope.SUBMISSION;
    }

    /**
     * Only availability checks are capped at VIEW_LIMIT; submissions and unscoped calls get the
     * full requested amount.
     */
    static long extractionLimit(long requested) {
        return ACTIVE.get() == Scope.AVAILABILITY
                ? Math.min(requested, DysonStorageCellInventory.VIEW_LIMIT)
                : requested;
    }

    private static <T> T within(Scope scope, Supplier<T> action) {
        var previous = ACTIVE.get();
        ACTIVE.set(scope);
        try {
            return action.get();
        } finally {
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    private enum Scope { AVAILABILITY, SUBMISSION }
}
