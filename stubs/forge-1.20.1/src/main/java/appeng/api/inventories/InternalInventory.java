// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.inventories;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** Slots of item stacks. Iterating yields the non-empty stacks. */
public interface InternalInventory extends Iterable<ItemStack> {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Puts the stack into the slot without any check. */
    void setItemDirect(int slot, ItemStack stack);

    default int getSlotLimit(int slot) {
        return 64;
    }

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    default boolean isEmpty() {
        return !iterator().hasNext();
    }

    /** Returns what did not fit. */
    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
        ItemStack current = getStackInSlot(slot);
        if (!current.m_41619_() && !ItemStack.m_150942_(current, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        int room = limit - (current.m_41619_() ? 0 : current.m_41613_());
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.m_41613_());
        if (!simulate) {
            ItemStack placed = stack.m_41777_();
            placed.m_41764_((current.m_41619_() ? 0 : current.m_41613_()) + moved);
            setItemDirect(slot, placed);
        }
        if (moved == stack.m_41613_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - moved);
        return rest;
    }

    /** Returns what was (or would be) taken. */
    default ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = getStackInSlot(slot);
        if (current.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        int taken = Math.min(amount, current.m_41613_());
        ItemStack result = current.m_41777_();
        result.m_41764_(taken);
        if (!simulate) {
            ItemStack left = current.m_41777_();
            left.m_41764_(current.m_41613_() - taken);
            setItemDirect(slot, left.m_41619_() ? ItemStack.f_41583_ : left);
        }
        return result;
    }

    @Override
    default Iterator<ItemStack> iterator() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < size(); slot++) {
            ItemStack stack = getStackInSlot(slot);
            if (!stack.m_41619_()) stacks.add(stack);
        }
        return stacks.iterator();
    }

    /** A Forge item handler over these slots. */
    default IItemHandler toItemHandler() {
        InternalInventory inventory = this;
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return inventory.size();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return inventory.getStackInSlot(slot);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return inventory.insertItem(slot, stack, simulate);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return inventory.extractItem(slot, amount, simulate);
            }

            @Override
            public int getSlotLimit(int slot) {
                return inventory.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return inventory.isItemValid(slot, stack);
            }
        };
    }
}
