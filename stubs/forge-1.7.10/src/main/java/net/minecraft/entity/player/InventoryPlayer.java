// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.entity.player;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/** 36 main slots (0-8 the hotbar) then 4 armour slots; plus the stack held by the mouse. */
public class InventoryPlayer implements IInventory {
    /** mainInventory */
    public ItemStack[] field_70462_a = new ItemStack[36];
    /** armorInventory */
    public ItemStack[] field_70460_b = new ItemStack[4];
    /** currentItem: the selected hotbar slot */
    public int field_70461_c;
    /** player */
    public EntityPlayer field_70458_d;
    private ItemStack held;

    public InventoryPlayer(EntityPlayer player) { field_70458_d = player; }

    /** getCurrentItem */
    public ItemStack func_70448_g() { return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a[field_70461_c] : null; }
    /** getItemStack: held by the mouse */
    public ItemStack func_70445_o() { return held; }
    /** setItemStack */
    public void func_70437_b(ItemStack stack) { held = stack; }

    /** addItemStackToInventory: merges into equal stacks, then empty slots; true when all of it went in */
    public boolean func_70441_a(ItemStack stack) {
        if (stack == null || stack.field_77994_a == 0) return false;
        for (int i = 0; i < field_70462_a.length && stack.field_77994_a > 0 && stack.func_77985_e(); i++) {
            ItemStack there = field_70462_a[i];
            if (there != null && there.func_77969_a(stack) && ItemStack.func_77970_a(there, stack)) {
                int moved = Math.min(stack.field_77994_a, Math.min(there.func_77976_d(), func_70297_j_()) - there.field_77994_a);
                if (moved > 0) {
                    there.field_77994_a += moved;
                    stack.field_77994_a -= moved;
                }
            }
        }
        for (int i = 0; i < field_70462_a.length && stack.field_77994_a > 0; i++) {
            if (field_70462_a[i] == null) {
                // The whole remaining amount goes into one empty slot with no cap, unlike
                // Minecraft, which fills an empty slot only up to the item's maximum stack size
                // and the inventory limit of 64 and carries the rest on.
                field_70462_a[i] = stack.func_77946_l();
                stack.field_77994_a = 0;
            }
        }
        return stack.field_77994_a == 0;
    }

    private ItemStack[] array(int slot) { return slot < field_70462_a.length ? field_70462_a : field_70460_b; }
    private int local(int slot) { return slot < field_70462_a.length ? slot : slot - field_70462_a.length; }

    @Override public int func_70302_i_() { return field_70462_a.length + field_70460_b.length; }
    @Override public ItemStack func_70301_a(int slot) { return array(slot)[local(slot)]; }
    @Override public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = func_70301_a(slot);
        if (stack == null) return null;
        if (stack.field_77994_a <= amount) {
            array(slot)[local(slot)] = null;
            return stack;
        }
        return stack.func_77979_a(amount);
    }
    @Override public ItemStack func_70304_b(int slot) {
        ItemStack stack = func_70301_a(slot);
        array(slot)[local(slot)] = null;
        return stack;
    }
    @Override public void func_70299_a(int slot, ItemStack stack) { array(slot)[local(slot)] = stack; }
    @Override public String func_145825_b() { return "container.inventory"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return 64; }
    @Override public void func_70296_d() {}
    /**
     * Only the owning player may use this inventory here, unlike Minecraft, which refuses when the
     * owner is dead and otherwise allows any player within a squared distance of 64 of the owner.
     */
    @Override public boolean func_70300_a(EntityPlayer player) { return player == field_70458_d; }
    @Override public void func_70295_k_() {}
    @Override public void func_70305_f() {}
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return true; }
}
