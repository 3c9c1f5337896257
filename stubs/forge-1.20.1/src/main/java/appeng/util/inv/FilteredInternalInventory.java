// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import net.minecraft.world.item.ItemStack;

/** Another inventory seen through a filter: refused stacks neither enter nor leave. */
public class FilteredInternalInventory implements InternalInventory {
    private final InternalInventory delegate;
    private final IAEItemFilter filter;

    public FilteredInternalInventory(InternalInventory delegate, IAEItemFilter filter) {
        this.delegate = delegate;
        this.filter = filter;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return delegate.getStackInSlot(slot);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        delegate.setItemDirect(slot, stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return delegate.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return filter.allowInsert(this, slot, stack) && delegate.isItemValid(slot, stack);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return filter.allowExtract(this, slot, amount) ? delegate.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
    }
}
