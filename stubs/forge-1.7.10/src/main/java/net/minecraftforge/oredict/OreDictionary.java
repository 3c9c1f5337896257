// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.oredict;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** Ore names with ids (in order of first use) and the stacks registered under each. */
public class OreDictionary {
    public static final int WILDCARD_VALUE = Short.MAX_VALUE;
    private static final List<String> NAMES = new ArrayList<>();
    private static final List<ArrayList<ItemStack>> ORES = new ArrayList<>();

    static {
        // Forge's own vanilla entries that this mod's recipes name.
        registerOre("gemDiamond", net.minecraft.init.Items.field_151045_i);
    }

    public static int getOreID(String name) {
        int id = NAMES.indexOf(name);
        if (id >= 0) return id;
        NAMES.add(name);
        ORES.add(new ArrayList<>());
        return NAMES.size() - 1;
    }

    public static String getOreName(int id) { return id >= 0 && id < NAMES.size() ? NAMES.get(id) : "Unknown"; }

    public static void registerOre(String name, ItemStack ore) { ORES.get(getOreID(name)).add(ore.func_77946_l()); }

    public static void registerOre(String name, Item ore) { registerOre(name, new ItemStack(ore)); }

    /** The live list of the name (created when absent). */
    public static ArrayList<ItemStack> getOres(String name) { return ORES.get(getOreID(name)); }

    /** The list of the name; an empty list without creating the entry when absent and not asked to. */
    public static ArrayList<ItemStack> getOres(String name, boolean alwaysCreateEntry) {
        if (!alwaysCreateEntry && !NAMES.contains(name)) return new ArrayList<>();
        return getOres(name);
    }

    /** The ids of every name the stack is registered under (wildcard damage matches any). */
    public static int[] getOreIDs(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) throw new IllegalArgumentException("Stack can not be invalid!");
        List<Integer> ids = new ArrayList<>();
        for (int id = 0; id < ORES.size(); id++) {
            for (ItemStack ore : ORES.get(id)) {
                if (itemMatches(ore, stack, false)) {
                    ids.add(id);
                    break;
                }
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Same item, and same damage unless the target has wildcard damage (when not strict). */
    public static boolean itemMatches(ItemStack target, ItemStack input, boolean strict) {
        if (input == null || target == null) return input == target;
        return target.func_77973_b() == input.func_77973_b()
                && (target.func_77960_j() == WILDCARD_VALUE && !strict || target.func_77960_j() == input.func_77960_j());
    }
}
