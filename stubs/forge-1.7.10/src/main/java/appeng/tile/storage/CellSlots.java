// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.storage;

import appeng.api.AEApi;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.me.storage.MEInventoryHandler;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/**
 * The cell slots of a drive or chest: each cell is opened through the cell registry (as an item or else a fluid cell)
 * and mounted with the machine's priority. A slot keeps its handler while it holds the same stack.
 */
final class CellSlots {
    private static final IAEStackType<?>[] TYPES = {AEItemStackType.ITEM_STACK_TYPE, AEFluidStackType.FLUID_STACK_TYPE};

    private final IInventory inventory;
    private final ISaveProvider saver;
    private final int[] slots;
    private final ItemStack[] opened;
    private final MEInventoryHandler<?>[] handlers;
    private int priority;

    CellSlots(IInventory inventory, ISaveProvider saver, int... slots) {
        this.inventory = inventory;
        this.saver = saver;
        this.slots = slots;
        this.opened = new ItemStack[slots.length];
        this.handlers = new MEInventoryHandler<?>[slots.length];
    }

    /** The handler of the cell in that inventory slot, or null. */
    MEInventoryHandler<?> handler(int slot) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != slot) continue;
            ItemStack stack = inventory.func_70301_a(slot);
            if (stack != opened[i]) {
                opened[i] = stack;
                handlers[i] = stack == null ? null : open(stack);
            }
            return handlers[i];
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    List<IMEInventoryHandler> forType(IAEStackType<?> type) {
        List<IMEInventoryHandler> found = new ArrayList<>();
        for (int slot : slots) {
            MEInventoryHandler<?> handler = handler(slot);
            if (handler != null && handler.getStackType() == type) found.add(handler);
        }
        return found;
    }

    int getPriority() { return priority; }

    void setPriority(int priority) {
        this.priority = priority;
        for (MEInventoryHandler<?> handler : handlers) if (handler != null) handler.setPriority(priority);
    }

    private MEInventoryHandler<?> open(ItemStack stack) {
        for (IAEStackType<?> type : TYPES) {
            IMEInventoryHandler<?> cell = AEApi.instance().registries().cell().getCellInventory(stack, saver, type);
            if (cell != null) return mount(cell, type);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends IAEStack<T>> MEInventoryHandler<T> mount(IMEInventoryHandler<?> cell, IAEStackType<?> type) {
        MEInventoryHandler<T> handler = new MEInventoryHandler<>((IMEInventoryHandler<T>) cell, (IAEStackType<T>) type);
        handler.setPriority(priority);
        return handler;
    }
}
