/*
 * Drives one compiled plan through a backend's two-phase batch as a one-shot state machine. The
 * transaction starts NEW and moves to PREPARED when the backend accepts the plan's input debits
 * and final outputs. From there it ends as COMMITTED or ROLLED_BACK. The backend handle is held
 * only while PREPARED and is cleared once resolved, and no method moves a COMMITTED or ROLLED_BACK
 * transaction again.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.Objects;

public final class BatchExecutionTransaction<K> {

    private final CompiledWorkbenchPlan<K> plan;
    private final BatchExecutionBackend<K> backend;
    /**
     * Backend handle; it is non-null only in the PREPARED state and is set to null after commit or
     * rollback.
     */
    private BatchExecutionBackend.PreparedBatch<K> prepared;

    public BatchExecutionTransaction(CompiledWorkbenchPlan<K> plan, BatchExecutionBackend<K> backend) {
        this.plan = Objects.requireNonNull(plan, "plan");
        this.backend = Objects.requireNonNull(backend, "backend");
    }

    private State state = State.NEW;

    public enum State {
        NEW,
        PREPARED,
        COMMITTED,
        ROLLED_BACK
    }

    public State state() {
        return state;
    }

    public CompiledWorkbenchPlan<K> plan() {
        return plan;
    }

    public void prepare() {
        if (state != State.NEW) {
            throw new IllegalStateException("batch transaction is already resolved");
        }
        // An empty Optional throws PlanningFallback and leaves the state NEW, so the caller can
        // still close the transaction with rollback.
        prepared = backend.prepare(plan.inputDebits(), plan.finalOutputs())
                .orElseThrow(() -> new PlanningFallback("batch backend rejected the complete plan"));
        state = State.PREPARED;
    }

    public void commit() {
        requireState(State.PREPARED);
        // If the backend commit throws, the prepared batch is rolled back and the original failure
        // is rethrown with any rollback failure attached as suppressed. The state ends as
        // ROLLED_BACK rather than PREPARED.
        try {
            prepared.commit();
            state = State.COMMITTED;
            prepared = null;
        } catch (RuntimeException | Error failure) {
            rollbackAfterFailure(failure);
            throw failure;
        }
    }

    /**
     * Tolerates repeated calls. PREPARED rolls back the backend batch, NEW closes without touching
     * the backend, and COMMITTED or ROLLED_BACK are left unchanged without an error.
     */
    public void rollback() {
        if (state == State.PREPARED && prepared != null) {
            try {
                prepared.rollback();
            } finally {
                prepared = null;
                state = State.ROLLED_BACK;
            }
        } else if (state == State.NEW) {
            state = State.ROLLED_BACK;
        }
    }

    private void rollbackAfterFailure(Throwable failure) {
        try {
            prepared.rollback();
        } catch (RuntimeException | Error rollbackFailure) {
            failure.addSuppressed(rollbackFailure);
        } finally {
            prepared = null;
            state = State.ROLLED_BACK;
        }
    }

    private void requireState(State expected) {
        if (state != expected) {
            throw new IllegalStateException("expected " + expected + " but was " + state);
        }
    }
}
