/*
 * Sorts stacks into the four Dyson cell items, an exact pair and a bulk pair each with an item and
 * a fluid cell, and builds the storage a Dyson port uses for each. isDysonCell is the union of
 * both pairs and is what the AE2 cell handler checks. createDysonPortStorage uses the handler's
 * inventory class for exact cells and a separate bulk class for bulk cells.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import net.minecraft.world.item.ItemStack;

public final class DysonStorageCellRules {

    private DysonStorageCellRules() {
    }

    public static boolean isDysonCell(ItemStack stack) {
        return isExactCell(stack) || isBulkCell(stack);
    }

    public static boolean isExactCell(ItemStack stack) {
        return stack.m_150930_(AE2Integration.DYSON_EXACT_STORAGE_CELL.get())
                || stack.m_150930_(AE2Integration.DYSON_EXACT_FLUID_STORAGE_CELL.get());
    }

    public static boolean isBulkCell(ItemStack stack) {
        return stack.m_150930_(AE2Integration.DYSON_STORAGE_CELL.get())
                || stack.m_150930_(AE2Integration.DYSON_FLUID_STORAGE_CELL.get());
    }

    /**
     * True when the key carries its own NBT tag (what 1.20.1 has in place of item components), so
     * its plain id alone does not name it.
     */
    public static boolean hasCustomComponents(AEKey key) {
        // An item or fluid key counts only when it has a tag; any other key type gives false.
        return key instanceof AEItemKey item ? item.hasTag() : key instanceof AEFluidKey fluid && fluid.hasTag();
    }

    public static DysonCellStorage createDysonPortStorage(ItemStack stack) {
        if (stack.m_150930_(AE2Integration.DYSON_EXACT_STORAGE_CELL.get())) {
            // No save provider is passed here, unlike the AE2 handler path, which hands one to the
            // same constructor.
            return new DysonStorageCellInventory(stack, null, DysonStorageCellInventory.Kind.ITEM);
        }
        if (stack.m_150930_(AE2Integration.DYSON_EXACT_FLUID_STORAGE_CELL.get())) {
            return new DysonStorageCellInventory(stack, null, DysonStorageCellInventory.Kind.FLUID);
        }
        if (stack.m_150930_(AE2Integration.DYSON_STORAGE_CELL.get())) {
            return new DysonBulkStorageCellInventory(stack, DysonStorageCellInventory.Kind.ITEM);
        }
        if (stack.m_150930_(AE2Integration.DYSON_FLUID_STORAGE_CELL.get())) {
            return new DysonBulkStorageCellInventory(stack, DysonStorageCellInventory.Kind.FLUID);
        }
        // Gives null for any stack that isDysonCell would reject.
        return null;
    }
}
