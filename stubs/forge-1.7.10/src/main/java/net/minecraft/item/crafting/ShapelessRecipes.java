// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** The listed stacks in any order and nothing else; damage 32767 matches any damage. */
public class ShapelessRecipes implements IRecipe {
    /** recipeItems */
    public final List field_77579_b;
    private final ItemStack output;

    public ShapelessRecipes(ItemStack output, List inputs) {
        this.output = output;
        field_77579_b = inputs;
    }

    @Override public boolean func_77569_a(InventoryCrafting grid, World world) {
        List<Object> left = new ArrayList<>(field_77579_b);
        for (int i = 0; i < grid.func_70302_i_(); i++) {
            ItemStack given = grid.func_70301_a(i);
            if (given == null) continue;
            boolean found = false;
            for (Object option : left) {
                ItemStack wanted = (ItemStack) option;
                if (wanted.func_77973_b() == given.func_77973_b()
                        && (wanted.func_77960_j() == 32767 || wanted.func_77960_j() == given.func_77960_j())) {
                    left.remove(option);
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return left.isEmpty();
    }

    @Override public ItemStack func_77572_b(InventoryCrafting grid) { return output.func_77946_l(); }
    @Override public int func_77570_a() { return field_77579_b.size(); }
    @Override public ItemStack func_77571_b() { return output; }
}
