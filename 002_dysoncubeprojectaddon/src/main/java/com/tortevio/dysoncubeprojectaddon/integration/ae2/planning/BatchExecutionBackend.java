/*
 * Two-phase contract: prepare returns a handle only when it accepts the given input debits and
 * final outputs, and the caller then commits or rolls back that handle.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.Map;
import java.util.Optional;

public interface BatchExecutionBackend<K> {

    Optional<PreparedBatch<K>> prepare(Map<K, CraftingQuantity> inputDebits, Map<K, CraftingQuantity> finalOutputs);

    interface PreparedBatch<K> {

        void commit();

        void rollback();
    }
}
