// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.item.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** A width x height pattern, matched anywhere in the grid; damage 32767 matches any damage. */
public class ShapedRecipes implements IRecipe {
    /** recipeWidth, recipeHeight, recipeItems */
    public final int field_77576_b;
    public final int field_77577_c;
    public final ItemStack[] field_77574_d;
    private final ItemStack output;

    public ShapedRecipes(int width, int height, ItemStack[] items, ItemStack output) {
        field_77576_b = width;
        field_77577_c = height;
        field_77574_d = items;
        this.output = output;
    }

    @Override public boolean func_77569_a(InventoryCrafting grid, World world) {
        for (int x = 0; x <= 3 - field_77576_b; x++) {
            for (int y = 0; y <= 3 - field_77577_c; y++) {
                if (matchesAt(grid, x, y, true) || matchesAt(grid, x, y, false)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(InventoryCrafting grid, int left, int top, boolean mirrored) {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                int rx = x - left, ry = y - top;
                ItemStack wanted = null;
                if (rx >= 0 && ry >= 0 && rx < field_77576_b && ry < field_77577_c) {
                    wanted = field_77574_d[mirrored ? field_77576_b - rx - 1 + ry * field_77576_b : rx + ry * field_77576_b];
                }
                ItemStack given = grid.func_70463_b(x, y);
                if (wanted == null || given == null) {
                    if (wanted != given) return false;
                    continue;
                }
                if (wanted.func_77973_b() != given.func_77973_b()) return false;
                if (wanted.func_77960_j() != 32767 && wanted.func_77960_j() != given.func_77960_j()) return false;
            }
        }
        return true;
    }

    @Override public ItemStack func_77572_b(InventoryCrafting grid) { return output.func_77946_l(); }
    @Override public int func_77570_a() { return field_77576_b * field_77577_c; }
    @Override public ItemStack func_77571_b() { return output; }
}
