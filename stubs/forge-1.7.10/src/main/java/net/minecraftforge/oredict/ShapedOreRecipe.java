// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.oredict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

/**
 * A shaped recipe whose ingredients may be ore names (matched against the dictionary's live list). Arguments:
 * an optional Boolean (mirrored, default true), the rows, then character / ingredient (ItemStack, Item, Block or
 * ore name) pairs.
 */
public class ShapedOreRecipe implements IRecipe {
    private final ItemStack output;
    private final Object[] input;
    private final int width;
    private final int height;
    private final boolean mirrored;

    /**
     * Only an ItemStack result is taken here; Forge also has ShapedOreRecipe constructors that
     * take a Block or an Item as the result.
     */
    public ShapedOreRecipe(ItemStack result, Object... recipe) {
        output = result.func_77946_l();
        int i = 0;
        boolean mirror = true;
        if (recipe[i] instanceof Boolean flag) {
            mirror = flag;
            i++;
        }
        mirrored = mirror;
        List<String> rows = new ArrayList<>();
        if (recipe[i] instanceof String[] array) {
            rows.addAll(List.of(array));
            i++;
        } else {
            while (recipe[i] instanceof String row) {
                rows.add(row);
                i++;
            }
        }
        Map<Character, Object> keys = new HashMap<>();
        for (; i < recipe.length; i += 2) keys.put((Character) recipe[i], ingredient(recipe[i + 1]));
        width = rows.get(0).length();
        height = rows.size();
        input = new Object[width * height];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                char key = rows.get(r).charAt(c);
                if (key != ' ' && !keys.containsKey(key)) throw new IllegalArgumentException("No ingredient for '" + key + "'");
                input[c + r * width] = keys.get(key);
            }
        }
    }

    static Object ingredient(Object value) {
        if (value instanceof ItemStack stack) return stack.func_77946_l();
        if (value instanceof Item item) return new ItemStack(item);
        if (value instanceof Block block) return new ItemStack(block, 1, OreDictionary.WILDCARD_VALUE);
        if (value instanceof String name) return OreDictionary.getOres(name);
        throw new IllegalArgumentException("Invalid shaped ore recipe ingredient: " + value);
    }

    static boolean matches(Object wanted, ItemStack given) {
        if (wanted == null || given == null) return wanted == given;
        if (wanted instanceof ItemStack stack) return OreDictionary.itemMatches(stack, given, false);
        for (Object option : (List<?>) wanted) {
            if (OreDictionary.itemMatches((ItemStack) option, given, false)) return true;
        }
        return false;
    }

    @Override public boolean func_77569_a(InventoryCrafting grid, World world) {
        for (int x = 0; x <= 3 - width; x++) {
            for (int y = 0; y <= 3 - height; y++) {
                if (matchesAt(grid, x, y, false) || mirrored && matchesAt(grid, x, y, true)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(InventoryCrafting grid, int left, int top, boolean mirror) {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                int rx = x - left, ry = y - top;
                Object wanted = null;
                if (rx >= 0 && ry >= 0 && rx < width && ry < height) {
                    wanted = input[mirror ? width - rx - 1 + ry * width : rx + ry * width];
                }
                if (!matches(wanted, grid.func_70463_b(x, y))) return false;
            }
        }
        return true;
    }

    @Override public ItemStack func_77572_b(InventoryCrafting grid) { return output.func_77946_l(); }
    @Override public int func_77570_a() { return input.length; }
    @Override public ItemStack func_77571_b() { return output; }
}
