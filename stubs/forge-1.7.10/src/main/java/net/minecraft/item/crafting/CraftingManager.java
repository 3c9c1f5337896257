// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** The crafting recipes, in the order they were added. */
public class CraftingManager {
    private static final CraftingManager INSTANCE = new CraftingManager();
    private final List recipes = new ArrayList<IRecipe>();

    /** getInstance */
    public static CraftingManager func_77594_a() { return INSTANCE; }

    /** getRecipeList */
    public List func_77592_b() { return recipes; }

    /** addRecipe: rows of characters, then character / ingredient (ItemStack, Item or Block) pairs */
    public ShapedRecipes func_92103_a(ItemStack output, Object... pattern) {
        List<String> rows = new ArrayList<>();
        int i = 0;
        if (pattern[i] instanceof String[] array) {
            rows.addAll(List.of(array));
            i++;
        } else {
            while (pattern[i] instanceof String row) {
                rows.add(row);
                i++;
            }
        }
        Map<Character, ItemStack> keys = new HashMap<>();
        for (; i < pattern.length; i += 2) keys.put((Character) pattern[i], stackOf(pattern[i + 1]));
        int width = rows.get(0).length();
        ItemStack[] items = new ItemStack[width * rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < width; c++) {
                ItemStack stack = keys.get(rows.get(r).charAt(c));
                items[c + r * width] = stack == null ? null : stack.func_77946_l();
            }
        }
        ShapedRecipes recipe = new ShapedRecipes(width, rows.size(), items, output);
        recipes.add(recipe);
        return recipe;
    }

    private static ItemStack stackOf(Object value) {
        if (value instanceof ItemStack stack) return stack.func_77946_l();
        // A bare Item becomes a wildcard-damage ingredient here; vanilla uses new ItemStack(item),
        // damage 0, so only undamaged stacks match.
        if (value instanceof Item item) return new ItemStack(item, 1, 32767);
        if (value instanceof Block block) return new ItemStack(block, 1, 32767);
        // An unknown ingredient type throws here; vanilla maps that key to null, an empty cell.
        throw new IllegalArgumentException("Invalid recipe ingredient: " + value);
    }
}
