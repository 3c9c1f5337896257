// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage;

import java.util.ArrayList;
import java.util.List;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.world.item.ItemStack;

/** The registry of cell handlers: drives ask it for the storage of the cell items they hold. */
public final class StorageCells {
    private static final List<ICellHandler> HANDLERS = new ArrayList<>();

    private StorageCells() {
    }

    public static synchronized void addCellHandler(ICellHandler handler) {
        if (handler != null && !HANDLERS.contains(handler)) HANDLERS.add(handler);
    }

    /** The first registered handler that takes the stack, or null. */
    public static synchronized ICellHandler getHandler(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        for (ICellHandler handler : HANDLERS) {
            if (handler.isCell(stack)) return handler;
        }
        return null;
    }

    public static StorageCell getCellInventory(ItemStack stack, ISaveProvider host) {
        ICellHandler handler = getHandler(stack);
        return handler == null ? null : handler.getCellInventory(stack, host);
    }
}
