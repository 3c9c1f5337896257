// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** A crafting grid; slot = column + row * width. */
public class InventoryCrafting implements IInventory {
    private final ItemStack[] stacks;
    private final int width;
    private final Container container;

    public InventoryCrafting(Container container, int width, int height) {
        this.container = container;
        this.width = width;
        stacks = new ItemStack[width * height];
    }

    /** getStackInRowAndColumn (column, row); null outside the grid */
    public ItemStack func_70463_b(int column, int row) {
        // A negative row gives null here; vanilla indexes the array with it and throws.
        return column >= 0 && column < width && row >= 0 && column + row * width < stacks.length ? stacks[column + row * width] : null;
    }

    @Override public int func_70302_i_() { return stacks.length; }
    @Override public ItemStack func_70301_a(int slot) { return slot >= 0 && slot < stacks.length ? stacks[slot] : null; }
    @Override public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = stacks[slot];
        if (stack == null) return null;
        ItemStack taken = stack.field_77994_a <= amount ? stack : stack.func_77979_a(amount);
        if (taken == stack) stacks[slot] = null;
        changed();
        return taken;
    }
    @Override public ItemStack func_70304_b(int slot) {
        ItemStack stack = stacks[slot];
        stacks[slot] = null;
        return stack;
    }
    @Override public void func_70299_a(int slot, ItemStack stack) {
        stacks[slot] = stack;
        changed();
    }
    /**
     * A null container is skipped here; vanilla notifies it without a null check.
     */
    private void changed() { if (container != null) container.func_75130_a(this); }
    @Override public String func_145825_b() { return "container.crafting"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return 64; }
    @Override public void func_70296_d() {}
    @Override public boolean func_70300_a(EntityPlayer player) { return true; }
    @Override public void func_70295_k_() {}
    @Override public void func_70305_f() {}
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return true; }
}
