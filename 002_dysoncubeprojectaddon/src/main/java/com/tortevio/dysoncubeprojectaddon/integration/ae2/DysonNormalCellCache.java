/*
 * Remembers the storage cell a resolver produced for a stack and reuses it until
 * DysonCellStackIdentity.changed reports a difference between the stored reference and snapshot
 * and the incoming stack. A null or empty stack clears all state and yields null, so the next
 * non-empty stack always resolves again.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.storage.cells.StorageCell;

import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

/** Caches the storage cell resolved for a stack until that stack changes. */
final class DysonNormalCellCache {
    /**
     * The last stack instance seen, handed to changed() together with the snapshot.
     */
    private ItemStack reference = ItemStack.EMPTY;
    /**
     * A copy taken at resolution time, so later in-place edits to the reference can still be
     * compared against it.
     */
    private ItemStack snapshot = ItemStack.EMPTY;
    private StorageCell value;
    /**
     * Separates "never resolved" from "resolved to null", so a null cell is cached rather than
     * recomputed.
     */
    private boolean resolved;

    StorageCell get(ItemStack stack, Function<ItemStack, StorageCell> resolver) {
        // Empty input also discards the cached cell instead of returning it.
        if (stack == null || stack.isEmpty()) {
            clear();
            return null;
        }
        // The resolver runs on the first call or when the stack is judged changed; otherwise the
        // stored value, possibly null, is returned.
        if (!resolved || DysonCellStackIdentity.changed(this.snapshot, this.reference, stack)) {
            this.value = resolver.apply(stack);
            this.reference = stack;
            this.snapshot = stack.copy();
            this.resolved = true;
        }
        return this.value;
    }

    void clear() {
        this.reference = ItemStack.EMPTY;
        this.snapshot = ItemStack.EMPTY;
        this.value = null;
        this.resolved = false;
    }
}
