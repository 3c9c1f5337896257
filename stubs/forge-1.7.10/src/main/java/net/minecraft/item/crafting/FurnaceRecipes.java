// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;

/** Smelting results by input stack (damage 32767 matches any damage). */
public class FurnaceRecipes {
    private static final FurnaceRecipes INSTANCE = new FurnaceRecipes();
    private final Map<ItemStack, ItemStack> results = new LinkedHashMap<>();
    private final Map<ItemStack, Float> experience = new LinkedHashMap<>();

    /** smelting */
    public static FurnaceRecipes func_77602_a() { return INSTANCE; }

    /** func_151394_a (addSmeltingRecipe) */
    public void func_151394_a(ItemStack input, ItemStack output, float xp) {
        results.put(input, output);
        experience.put(output, xp);
    }

    /** getSmeltingResult: the stored stack (not a copy), or null */
    public ItemStack func_151395_a(ItemStack input) {
        for (Map.Entry<ItemStack, ItemStack> entry : results.entrySet()) {
            ItemStack key = entry.getKey();
            if (key.func_77973_b() == input.func_77973_b()
                    && (key.func_77960_j() == 32767 || key.func_77960_j() == input.func_77960_j())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
