/*
 * A 3x3 crafting recipe with two forms. When base is set, nine base items make a level-one
 * compressed result. When base is null, nine result items that share the same compression level
 * make one item a level higher. The match check and the crafting result share one routine. The
 * preview methods build example stacks for display.
 */
package com.tortevio.dysoncubeprojectaddon.recipe;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.math.BigInteger;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

public final class CompressionRecipe implements IRecipe {
    private static final int INPUT_COUNT = 9;
    private final CompressedItem result;
    private final Item base;

    public CompressionRecipe(CompressedItem result, Item base) { this.result = result; this.base = base; }

    @Override public boolean func_77569_a(InventoryCrafting input, World world) {
        return func_77572_b(input) != null;
    }

    @Override public ItemStack func_77572_b(InventoryCrafting input) {
        // Only a grid of exactly nine slots can match, so smaller grids never do.
        if (input.func_70302_i_() != INPUT_COUNT) return null;
        ItemStack first = input.func_70301_a(0);
        Item ingredient = base == null ? result : base;
        if (!matchesItem(first, ingredient)) return null;
        // Base items have no level. A compressed stack whose level reads as null cannot match.
        BigInteger firstLevel = base == null ? CompressedItem.level(first) : BigInteger.ONE;
        if (firstLevel == null) return null;
        for (int i = 1; i < INPUT_COUNT; i++) {
            ItemStack stack = input.func_70301_a(i);
            if (!matchesItem(stack, ingredient)) return null;
            // Every other stack must carry the first stack's level. Mixing levels 2 and 3, for
            // example, gives no match.
            if (base == null && !firstLevel.equals(CompressedItem.level(stack))) return null;
        }
        // Example: nine level-3 stacks produce a copy of the first stack at level 4.
        return base == null ? CompressedItem.withLevel(first, firstLevel.add(BigInteger.ONE)) : func_77571_b();
    }

    private static boolean matchesItem(ItemStack stack, Item ingredient) {
        return stack != null && stack.field_77994_a > 0 && stack.func_77973_b() == ingredient;
    }

    public boolean upgradesCompression() { return base == null; }
    public ItemStack previewInput(BigInteger level) {
        return base == null ? CompressedItem.withLevel(new ItemStack(result), level)
                : new ItemStack(base);
    }
    public ItemStack previewOutput(BigInteger inputLevel) {
        return CompressedItem.withLevel(new ItemStack(result),
                base == null ? inputLevel.add(BigInteger.ONE) : BigInteger.ONE);
    }
    @Override public int func_77570_a() { return INPUT_COUNT; }
    /**
     * The recipe output shown by default is the level-one item.
     */
    @Override public ItemStack func_77571_b() { return previewOutput(BigInteger.ONE); }
}
