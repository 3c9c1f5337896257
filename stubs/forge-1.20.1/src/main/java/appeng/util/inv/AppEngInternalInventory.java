// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.util.inv;

import java.util.Arrays;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Slots held in an array; a change is reported to the host, a filter may refuse stacks. */
public class AppEngInternalInventory implements InternalInventory {
    private final InternalInventoryHost host;
    private final ItemStack[] stacks;
    private final int maxStack;
    private IAEItemFilter filter;

    public AppEngInternalInventory(InternalInventoryHost host, int size, int maxStack) {
        this.host = host;
        // The host hears of each change even on the client side, and saveChanges is never called;
        // AE2's own inventory skips the notice on the client unless client events are enabled, and
        // calls saveChanges after it.
        this.stacks = new ItemStack[size];
        this.maxStack = maxStack;
        Arrays.fill(stacks, ItemStack.f_41583_);
    }

    public AppEngInternalInventory(InternalInventoryHost host, int size) {
        this(host, size, 64);
    }

    public AppEngInternalInventory(int size) {
        this(null, size);
    }

    public InternalInventoryHost getHost() {
        return host;
    }

    public void setFilter(IAEItemFilter filter) {
        this.filter = filter;
    }

    @Override
    public int size() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack == null ? ItemStack.f_41583_ : stack;
        if (host != null) host.onChangeInventory(this, slot);
    }

    @Override
    public int getSlotLimit(int slot) {
        return maxStack;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return filter == null || filter.allowInsert(this, slot, stack);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (filter != null && !filter.allowExtract(this, slot, amount)) return ItemStack.f_41583_;
        return InternalInventory.super.extractItem(slot, amount, simulate);
    }

    /** Writes the non-empty slots as a list under the name. */
    public void writeToNBT(CompoundTag data, String name) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot].m_41619_()) continue;
            CompoundTag entry = stacks[slot].m_41739_(new CompoundTag());
            entry.m_128405_("Slot", slot);
            list.add(entry);
        }
        data.m_128365_(name, list);
    }

    public void readFromNBT(CompoundTag data, String name) {
        Arrays.fill(stacks, ItemStack.f_41583_);
        ListTag list = data.m_128437_(name, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.m_41712_(entry);
        }
    }
}
