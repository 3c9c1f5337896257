package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

/**
 * Thrown when the workbench planner gives up on a request: over a budget, or a recipe shape it
 * does not support. Deliberately not an IllegalArgumentException, IllegalStateException or
 * ArithmeticException, so the handlers for those never swallow it.
 */
public final class PlanningFallback extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Why planning stopped; only TIME_BUDGET tells the player to retry later. */
    public enum Reason {
        UNSUPPORTED,
        TIME_BUDGET,
        MISSING_INPUTS
    }

    private final Reason reason;

    public PlanningFallback(String message) {
        this(Reason.UNSUPPORTED, message);
    }

    public PlanningFallback(Reason reason, String message) {
        super(message);
        this.reason = reason == null ? Reason.UNSUPPORTED : reason;
    }

    public Reason reason() {
        return reason;
    }
}
