// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** A plain slot array that tells its owner of every change; saved as {name: {item<slot>: stack}}. */
public class AppEngInternalInventory implements IInventory {
    private final IAEAppEngInventory owner;
    private final ItemStack[] stacks;
    private int maxStack = 64;

    public AppEngInternalInventory(IAEAppEngInventory owner, int size) {
        this.owner = owner;
        this.stacks = new ItemStack[size];
    }

    public void setMaxStackSize(int size) { maxStack = size; }

    @Override public int func_70302_i_() { return stacks.length; }

    @Override public ItemStack func_70301_a(int slot) { return stacks[slot]; }

    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = stacks[slot];
        if (stack == null || amount <= 0) return null;
        ItemStack taken = stack.func_77979_a(Math.min(amount, stack.field_77994_a));
        if (stack.field_77994_a <= 0) stacks[slot] = null;
        changed(slot);
        return taken;
    }

    /**
     * This stub empties the slot and hands back its stack without telling the owner, unlike AE2's
     * own inventory, which returns null here and leaves the slot as it is.
     */
    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = stacks[slot];
        stacks[slot] = null;
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        stacks[slot] = stack;
        changed(slot);
    }

    @Override public String func_145825_b() { return "appeng-internal"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return maxStack; }
    @Override public void func_70296_d() { if (owner != null) owner.saveChanges(); }
    @Override public boolean func_70300_a(EntityPlayer player) { return true; }
    @Override public void func_70295_k_() {}
    @Override public void func_70305_f() {}
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return true; }

    private void changed(int slot) {
        if (owner != null) {
            owner.onChangeInventory(this, slot);
            owner.saveChanges();
        }
    }

    public void writeToNBT(NBTTagCompound data, String name) {
        NBTTagCompound inv = new NBTTagCompound();
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i] != null) inv.func_74782_a("item" + i, stacks[i].func_77955_b(new NBTTagCompound()));
        }
        data.func_74782_a(name, inv);
    }

    public void readFromNBT(NBTTagCompound data, String name) {
        NBTTagCompound inv = data.func_74775_l(name);
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = inv.func_74764_b("item" + i) ? ItemStack.func_77949_a(inv.func_74775_l("item" + i)) : null;
        }
    }
}
