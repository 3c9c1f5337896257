// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.oredict;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

/** The ingredients (ItemStack, Item, Block or ore name) in any order and nothing else. */
public class ShapelessOreRecipe implements IRecipe {
    private final ItemStack output;
    private final ArrayList<Object> input = new ArrayList<>();

    public ShapelessOreRecipe(ItemStack result, Object... recipe) {
        output = result.func_77946_l();
        // Blocks go through the shaped helper, so they get wildcard damage and match any metadata
        // here; Forge's ShapelessOreRecipe stores a Block as new ItemStack(block), which has
        // damage 0.
        for (Object value : recipe) input.add(ShapedOreRecipe.ingredient(value));
    }

    @Override public boolean func_77569_a(InventoryCrafting grid, World world) {
        List<Object> left = new ArrayList<>(input);
        for (int i = 0; i < grid.func_70302_i_(); i++) {
            ItemStack given = grid.func_70301_a(i);
            if (given == null) continue;
            Object found = null;
            for (Object wanted : left) {
                if (ShapedOreRecipe.matches(wanted, given)) {
                    found = wanted;
                    break;
                }
            }
            if (found == null) return false;
            left.remove(found);
        }
        return left.isEmpty();
    }

    @Override public ItemStack func_77572_b(InventoryCrafting grid) { return output.func_77946_l(); }
    @Override public int func_77570_a() { return input.size(); }
    @Override public ItemStack func_77571_b() { return output; }
}
