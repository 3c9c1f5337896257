// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.helpers.externalstorage;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** Shows the item stacks of a generic stack inventory as an item handler. */
public class GenericStackItemStorage implements IItemHandler {
    private final GenericStackInv inv;

    public GenericStackItemStorage(GenericStackInv inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() {
        return inv.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        GenericStack stack = inv.getStack(slot);
        return stack != null && stack.what() instanceof AEItemKey item
                ? item.toStack((int) Math.min(Integer.MAX_VALUE, stack.amount())) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        AEItemKey key = AEItemKey.of(stack);
        if (key == null) return stack;
        long inserted = inv.insert(slot, key, stack.m_41613_(), simulate ? Actionable.SIMULATE : Actionable.MODULATE);
        if (inserted <= 0) return stack;
        ItemStack rest = stack.m_41777_();
        rest.m_41774_((int) inserted);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        GenericStack stack = inv.getStack(slot);
        if (stack == null || !(stack.what() instanceof AEItemKey item) || amount <= 0) return ItemStack.f_41583_;
        long taken = inv.extract(slot, item, Math.min(amount, item.getItem().m_41459_()),
                simulate ? Actionable.SIMULATE : Actionable.MODULATE);
        return taken <= 0 ? ItemStack.f_41583_ : item.toStack((int) taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
