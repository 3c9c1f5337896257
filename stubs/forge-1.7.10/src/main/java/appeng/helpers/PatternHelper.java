// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.container.ContainerNull;
import appeng.util.item.AEItemStack;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;

/**
 * Decodes an AE2 encoded pattern. Its tag holds "in" and "out" (lists of item stack tags, an empty tag for an empty
 * slot), "crafting" and "substitute". A crafting pattern's 3x3 inputs must match a registered recipe, whose result is
 * the output; a processing pattern's outputs are its "out" list. A pattern that decodes to neither throws
 * IllegalStateException.
 */
public class PatternHelper implements ICraftingPatternDetails {
    private final ItemStack pattern;
    private final boolean crafting;
    private final boolean substitute;
    private final ItemStack[] grid;
    private final IRecipe recipe;
    private final IAEItemStack[] inputs;
    private final IAEItemStack[] outputs;
    private int priority;

    public PatternHelper(ItemStack is, World w) {
        NBTTagCompound tag = is == null ? null : is.func_77978_p();
        if (tag == null) throw new IllegalArgumentException("No pattern here");
        this.pattern = is.func_77946_l();
        this.pattern.field_77994_a = 1;
        this.crafting = tag.func_74767_n("crafting");
        this.substitute = tag.func_74767_n("substitute");
        this.grid = stacks(tag.func_150295_c("in", 10), crafting ? 9 : -1);
        this.inputs = toAE(grid);
        if (crafting) {
            this.recipe = findRecipe(craftingGrid(grid), w);
            if (recipe == null) throw new IllegalStateException("No crafting recipe matches the pattern");
            this.outputs = new IAEItemStack[] {AEItemStack.create(recipe.func_77572_b(craftingGrid(grid)))};
        } else {
            this.recipe = null;
            this.outputs = toAE(stacks(tag.func_150295_c("out", 10), -1));
        }
        if (condense(inputs).length == 0 || condense(outputs).length == 0) {
            throw new IllegalStateException("Pattern without inputs or outputs");
        }
    }

    /** The list's stacks in order (null for empty tags), padded or cut to size when size >= 0. */
    private static ItemStack[] stacks(NBTTagList list, int size) {
        int n = size >= 0 ? size : list.func_74745_c();
        ItemStack[] result = new ItemStack[n];
        for (int i = 0; i < n && i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            result[i] = entry.func_82582_d() ? null : ItemStack.func_77949_a(entry);
        }
        return result;
    }

    private static IAEItemStack[] toAE(ItemStack[] stacks) {
        IAEItemStack[] result = new IAEItemStack[stacks.length];
        for (int i = 0; i < stacks.length; i++) result[i] = AEItemStack.create(stacks[i]);
        return result;
    }

    private static InventoryCrafting craftingGrid(ItemStack[] stacks) {
        InventoryCrafting table = new InventoryCrafting(new ContainerNull(), 3, 3);
        for (int i = 0; i < stacks.length && i < 9; i++) {
            table.func_70299_a(i, stacks[i] == null ? null : stacks[i].func_77946_l());
        }
        return table;
    }

    private static IRecipe findRecipe(InventoryCrafting table, World world) {
        for (Object recipe : CraftingManager.func_77594_a().func_77592_b()) {
            if (((IRecipe) recipe).func_77569_a(table, world)) return (IRecipe) recipe;
        }
        return null;
    }

    /** Equal keys merged (sizes added), nulls and empty stacks dropped, first-seen order kept. */
    public static IAEItemStack[] convertToCondensedList(IAEItemStack[] stacks) {
        Map<IAEItemStack, IAEItemStack> merged = new LinkedHashMap<>();
        for (IAEItemStack stack : stacks) {
            if (stack == null || stack.getStackSize() <= 0) continue;
            IAEItemStack entry = merged.get(stack);
            if (entry == null) merged.put(stack, stack.copy());
            else entry.incStackSize(stack.getStackSize());
        }
        return merged.values().toArray(new IAEItemStack[0]);
    }

    private static IAEItemStack[] condense(IAEItemStack[] stacks) {
        return convertToCondensedList(stacks);
    }

    private static IAEItemStack[] copies(IAEItemStack[] stacks) {
        IAEItemStack[] result = new IAEItemStack[stacks.length];
        for (int i = 0; i < stacks.length; i++) result[i] = stacks[i] == null ? null : stacks[i].copy();
        return result;
    }

    @Override public ItemStack getPattern() { return pattern.func_77946_l(); }

    @Override public boolean isCraftable() { return crafting; }

    @Override public boolean canSubstitute() { return substitute; }

    /**
     * This is always false here, whatever the tag holds, while AE2's GTNH pattern reads this flag
     * from the pattern's tag.
     */
    @Override public boolean canBeSubstitute() { return false; }

    @Override public int getPriority() { return priority; }

    @Override public void setPriority(int priority) { this.priority = priority; }

    /** For crafting patterns: the grid with that stack in the slot still gives the same result. */
    @Override public boolean isValidItemForSlot(int slotIndex, ItemStack itemStack, World world) {
        // For a processing pattern this returns false, where AE2 throws IllegalStateException
        // because only crafting patterns are supported.
        if (!crafting || slotIndex < 0 || slotIndex >= 9) return false;
        ItemStack[] changed = grid.clone();
        changed[slotIndex] = itemStack;
        InventoryCrafting table = craftingGrid(changed);
        if (!recipe.func_77569_a(table, world)) return false;
        ItemStack made = recipe.func_77572_b(table);
        IAEItemStack expected = outputs[0];
        return made != null && expected.equals(AEItemStack.create(made)) && made.field_77994_a == expected.getStackSize();
    }

    @Override public ItemStack getOutput(InventoryCrafting craftingInv, World world) {
        // For a processing pattern this returns null, where AE2 throws IllegalStateException, as
        // it does in isValidItemForSlot.
        if (!crafting || !recipe.func_77569_a(craftingInv, world)) return null;
        return recipe.func_77572_b(craftingInv);
    }

    @Override public IAEItemStack[] getInputs() { return copies(inputs); }

    @Override public IAEItemStack[] getCondensedInputs() { return condense(inputs); }

    @Override public IAEItemStack[] getOutputs() { return copies(outputs); }

    @Override public IAEItemStack[] getCondensedOutputs() { return condense(outputs); }

    @Override public boolean equals(Object o) {
        return o instanceof PatternHelper other && pattern.func_77969_a(other.pattern)
                && ItemStack.func_77970_a(pattern, other.pattern);
    }

    @Override public int hashCode() {
        return 31 * System.identityHashCode(pattern.func_77973_b()) + pattern.func_77960_j();
    }
}
