package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

/**
 * Thrown when the workbench planner gives up on a request: over a budget, inputs missing, or a
 * recipe shape it does not support. Deliberately not an IllegalArgumentException,
 * IllegalStateException or ArithmeticException, so the handlers for those never swallow it.
 */
public final class PlanningFallback extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Why planning stopped; only MISSING_INPUTS is told apart to the player ("inputs"). */
    public enum Reason {
        UNSUPPORTED_RECIPE,
        MISSING_INPUTS
    }

    private final Reason reason;

    /** A budget or shape failure, reported as an unsupported recipe. */
    public PlanningFallback(String message) {
        this(Reason.UNSUPPORTED_RECIPE, message);
    }

    public PlanningFallback(Reason reason, String message) {
        super(message);
        this.reason = reason == null ? Reason.UNSUPPORTED_RECIPE : reason;
    }

    public Reason reason() {
        return reason;
    }
}
