/*
 * Contract for Dyson cell inventories that move exact amounts by resource id, with simulation,
 * batch bracketing and a bulk flag. Its nested exception wraps a runtime failure reported as an
 * insert that failed before writing.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

interface DysonCellStorage {
    DysonStorageCellInventory.Kind kind();

    List<DysonStorageCellInventory.ExactEntry> exactEntries();

    DysonStorageAmount insertExact(ResourceLocation id, DysonStorageAmount amount, boolean simulate);

    DysonStorageAmount extractExact(ResourceLocation id, DysonStorageAmount maximum, boolean simulate);

    void beginBatch();

    void endBatch();

    boolean isBulk();

    final class InsertBeforeWriteException extends IllegalStateException {
        InsertBeforeWriteException(RuntimeException cause) {
            super("Dyson cell insert failed before writing", cause);
        }
    }
}
