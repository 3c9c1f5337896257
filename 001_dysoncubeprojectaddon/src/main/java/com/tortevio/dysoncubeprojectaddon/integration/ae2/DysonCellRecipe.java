/*
 * Defines a shaped recipe that matches only a full 3x3 grid. The eight outer slots must each hold
 * the compressed gold item at level 20, and the center slot must pass the supplied predicate. The
 * public accept and preview methods expose the same checks and sample stacks outside of crafting.
 * resultForCenter builds the output, copying the center's tag when inherit is set.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.math.BigInteger;
import java.util.function.Predicate;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/**
 * Shaped cell recipe: a 3x3 ring of level-20 compressed gold around one center piece.
 * When {@code inherit} is set, the result copies the center's NBT.
 */
public final class DysonCellRecipe implements IRecipe {

    private static final BigInteger GOLD_LEVEL = BigInteger.valueOf(20);

    private final Item compressedGold;
    private final ItemStack centerExample;
    private final Predicate<ItemStack> center;
    private final ItemStack result;
    private final boolean inherit;

    DysonCellRecipe(
            final Item compressedGold,
            final ItemStack centerExample,
            final Predicate<ItemStack> center,
            final DysonCellItem result,
            final boolean inherit) {

        this.compressedGold = compressedGold;
        // Keeps a private copy, and previewCenter hands out further copies, so callers cannot
        // change the stored example.
        this.centerExample = centerExample.func_77946_l();
        this.center = center;
        this.result = new ItemStack(result);
        this.inherit = inherit;
    }

    @Override
    public boolean func_77569_a(final InventoryCrafting inv, final World world) {

        // Grids of any other size, such as a four-slot 2x2 grid, never match.
        if (inv.func_70302_i_() != 9) return false;

        for (int slot = 0; slot < 9; slot++) {

            // The first argument is the column and the second the row, so slot 4 maps to (1,1),
            // the center read by func_77572_b.
            final ItemStack in = inv.func_70463_b(slot % 3, slot / 3);
            // Every one of the nine cells must be filled; an empty or zero-count stack rejects the
            // whole grid.
            if (in == null || in.field_77994_a <= 0) return false;
            if (slot == 4) {
                if (!center.test(in)) return false;
            } else if (!acceptsGold(in)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack func_77572_b(final InventoryCrafting inv) {

        // Re-runs the match with a null world, which the match never reads, then builds the output
        // from the center cell.
        return func_77569_a(inv, null) ? resultForCenter(inv.func_70463_b(1, 1)) : null;
    }

    public boolean acceptsGold(final ItemStack stack) {

        return stack.func_77973_b() == compressedGold && GOLD_LEVEL.equals(CompressedItem.level(stack));
    }

    public boolean acceptsCenter(final ItemStack stack) {

        return center.test(stack);
    }

    public ItemStack previewGold() {

        return CompressedItem.withLevel(new ItemStack(compressedGold), GOLD_LEVEL);
    }

    public ItemStack previewCenter() {

        return centerExample.func_77946_l();
    }

    public ItemStack resultForCenter(final ItemStack center) {

        final ItemStack output = result.func_77946_l();
        // The center's tag is deep-copied, so later edits to the output cannot reach the
        // ingredient's tag.
        if (inherit && center.func_77942_o()) output.func_77982_d((NBTTagCompound) center.func_77978_p().func_74737_b());
        return output;
    }

    @Override
    public int func_77570_a() { return 9; }

    @Override
    public ItemStack func_77571_b() { return result.func_77946_l(); }
}
