/*
 * Holds at most one processing cell item and stores it under the processingCell key; when the slot
 * is empty, the key is removed.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

final class OreProcessingCellSlot {
    private ItemStack stack = ItemStack.EMPTY;

    ItemStack stack() {
        return stack;
    }

    /**
     * Moves exactly one item, only into an empty slot and only from container slots 0 to 35 whose
     * stack passes the predicate; the container is marked changed only after a successful move.
     */
    boolean insertFrom(Container container, int slot, Predicate<ItemStack> valid) {
        if (!stack.isEmpty() || slot < 0 || slot >= Math.min(36, container.getContainerSize())
                || !valid.test(container.getItem(slot))) {
            return false;
        }
        var extracted = container.removeItem(slot, 1);
        if (extracted.isEmpty()) {
            return false;
        }
        stack = extracted;
        container.setChanged();
        return true;
    }

    /** Puts back the cell after a debit was staged on a copy of it. */
    void replace(ItemStack debited) {
        stack = debited;
    }

    /**
     * Hands the stack to the caller and leaves the slot empty.
     */
    ItemStack remove() {
        var removed = stack;
        stack = ItemStack.EMPTY;
        return removed;
    }

    void save(CompoundTag tag, HolderLookup.Provider registries) {
        if (!stack.isEmpty()) {
            tag.put("processingCell", stack.save(registries));
            return;
        }
        tag.remove("processingCell");
    }

    void load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing or differently typed entry loads as empty.
        stack = tag.contains("processingCell", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound("processingCell"))
                : ItemStack.EMPTY;
    }
}
