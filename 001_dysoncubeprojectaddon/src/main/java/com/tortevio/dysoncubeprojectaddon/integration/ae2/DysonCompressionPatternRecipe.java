/*
 * Defines a shapeless recipe for exactly one blank pattern and one compression target in any
 * slots. The output is a Dyson pattern that DysonPatternCodec encodes for compressing that target
 * by one level. sample() is the single validator shared by matching, crafting and the
 * crafted-event hook. After a manual craft, onCrafted bumps the target's count so that only the
 * blank is used up.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.math.BigInteger;
import java.util.function.Predicate;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

/**
 * Shapeless crafting recipe combining exactly one blank pattern with one
 * compression target; the result is a Dyson pattern encoding the compression
 * of that target to the next level.
 */
public final class DysonCompressionPatternRecipe implements IRecipe {

    private final DysonPatternItem pattern;
    private final Predicate<ItemStack> isBlank;
    private final ItemStack example;

    DysonCompressionPatternRecipe(
            final DysonPatternItem pattern, final Predicate<ItemStack> isBlank,
            final ItemStack example) {

        this.pattern = pattern;
        this.isBlank = isBlank;
        this.example = example;
    }

    @Override
    public boolean func_77569_a(final InventoryCrafting inv, final World world) {

        return sample(inv) != null;
    }

    @Override
    public ItemStack func_77572_b(final InventoryCrafting inv) {

        final ItemStack target = sample(inv);
        return target == null ? null : DysonPatternCodec.encodeCompression(pattern, target);
    }

    @Override
    public int func_77570_a() { return 2; }

    @Override
    public ItemStack func_77571_b() { return DysonPatternCodec.encodeCompression(pattern, example); }

    /**
     * Returns the target stack, or null unless the grid holds exactly one blank and one target.
     * The first stack passing isBlank claims the blank role and the first compression target
     * claims the target role; any further non-empty stack rejects the grid.
     */
    private ItemStack sample(final IInventory inv) {

        ItemStack target = null;
        boolean blank = false;
        for (int slot = 0; slot < inv.func_70302_i_(); slot++) {

            final ItemStack stack = inv.func_70301_a(slot);
            if (stack == null) continue;
            // A zero or negative count in any slot rejects the whole grid.
            if (stack.field_77994_a <= 0) return null;
            if (!blank && isBlank.test(stack)) {
                blank = true;
            } else if (target == null && DysonPatternCodec.isCompressionTarget(stack)) {
                target = stack;
            } else {
                return null;
            }
        }
        if (!blank || target == null) return null;
        // A target at level 3 is checked against level 4; if withLevel returns null for the next
        // level, no pattern can be made.
        final BigInteger next = CompressedItem.level(target).add(BigInteger.ONE);
        return CompressedItem.withLevel(target, next) == null ? null : target;
    }

    /**
     * Keeps the compression target in the crafting grid after a pattern is
     * crafted manually, so only the blank is consumed.
     */
    @SubscribeEvent
    public void onCrafted(final PlayerEvent.ItemCraftedEvent event) {

        // isRemote is true on the client, so the grid count is changed only once, on the server.
        if (event.player.field_70170_p.field_72995_K) return;
        preserveSample(event.craftMatrix, event.crafting);
    }

    void preserveSample(final IInventory inv, final ItemStack result) {

        // Ignores crafts whose result is not this recipe's pattern item.
        if (result == null || result.func_77973_b() != pattern) return;
        final ItemStack target = sample(inv);
        // The pattern must encode a single copy of the same stack still in the grid; otherwise
        // nothing is restored.
        if (target == null || !DysonPatternCodec.sameStack(
                DysonPatternCodec.one(target), DysonPatternCodec.compressionTarget(result))) return;
        // Adds one to the target's count to offset the one item the crafting slot removes from
        // each grid stack.
        target.field_77994_a++;
    }
}
