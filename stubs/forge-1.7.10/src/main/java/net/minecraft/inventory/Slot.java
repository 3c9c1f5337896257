// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class Slot {
    /** inventory */
    public final IInventory field_75224_c;
    /** slotNumber: the index in the container */
    public int field_75222_d;
    /** xDisplayPosition, yDisplayPosition */
    public int field_75223_e;
    public int field_75221_f;
    private final int index;

    public Slot(IInventory inventory, int index, int x, int y) {
        field_75224_c = inventory;
        this.index = index;
        field_75223_e = x;
        field_75221_f = y;
    }

    /** getSlotIndex */
    public int getSlotIndex() { return index; }
    /** getStack */
    public ItemStack func_75211_c() { return field_75224_c.func_70301_a(index); }
    /** getHasStack */
    public boolean func_75216_d() { return func_75211_c() != null; }
    /** putStack */
    public void func_75215_d(ItemStack stack) {
        field_75224_c.func_70299_a(index, stack);
        func_75218_e();
    }
    /** onSlotChanged */
    public void func_75218_e() { field_75224_c.func_70296_d(); }
    /** decrStackSize */
    public ItemStack func_75209_a(int amount) { return field_75224_c.func_70298_a(index, amount); }
    /** isItemValid */
    public boolean func_75214_a(ItemStack stack) { return true; }
    /** getSlotStackLimit */
    public int func_75219_a() { return field_75224_c.func_70297_j_(); }
    /** canTakeStack */
    public boolean func_82869_a(EntityPlayer player) { return true; }
    /** onPickupFromSlot */
    public void func_82870_a(EntityPlayer player, ItemStack stack) { func_75218_e(); }
}
