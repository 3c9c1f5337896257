/*
 * Links the four Dyson cell items to AE2's cell system. isCell defers to DysonStorageCellRules,
 * and getCellInventory builds a DysonStorageCellInventory with AE2's save provider: ITEM kind for
 * the two item cells, FLUID kind for the two fluid cells.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.world.item.ItemStack;

public final class DysonStorageCellHandler implements ICellHandler {

    public static final DysonStorageCellHandler INSTANCE = new DysonStorageCellHandler();

    /**
     * The constructor is private, so INSTANCE is the only handler object.
     */
    private DysonStorageCellHandler() {
    }

    @Override
    public boolean isCell(ItemStack stack) {
        return DysonStorageCellRules.isDysonCell(stack);
    }

    @Override
    public StorageCell getCellInventory(ItemStack stack, ISaveProvider saveProvider) {
        // Exact and bulk cells both get the same inventory class here and differ only in kind;
        // only createDysonPortStorage gives bulk cells their own class.
        if (stack.m_150930_(AE2Integration.DYSON_EXACT_STORAGE_CELL.get())) {
            return new DysonStorageCellInventory(stack, saveProvider, DysonStorageCellInventory.Kind.ITEM);
        }
        if (stack.m_150930_(AE2Integration.DYSON_EXACT_FLUID_STORAGE_CELL.get())) {
            return new DysonStorageCellInventory(stack, saveProvider, DysonStorageCellInventory.Kind.FLUID);
        }
        if (stack.m_150930_(AE2Integration.DYSON_STORAGE_CELL.get())) {
            return new DysonStorageCellInventory(stack, saveProvider, DysonStorageCellInventory.Kind.ITEM);
        }
        if (stack.m_150930_(AE2Integration.DYSON_FLUID_STORAGE_CELL.get())) {
            return new DysonStorageCellInventory(stack, saveProvider, DysonStorageCellInventory.Kind.FLUID);
        }
        // Gives null for any stack outside the four cells, the same set isCell accepts.
        return null;
    }
}
