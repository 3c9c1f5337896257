/*
 * Checks that an AE2 processing pattern is a plain one-item-in, one-item-out cooking step, and
 * returns its input and result or null. verify rebuilds the pattern details from the stored
 * definition stack, either through DysonPatternCodec for Dyson pattern items or through a new
 * PatternHelper for plain AE2 encoded patterns. The rebuilt details must agree with the supplied
 * details in class and in their single input and output. Dyson patterns keep the decoded output,
 * while AE2 patterns must also match OreProcessingRecipeResolver's linked cooking result.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.helpers.PatternHelper;
import appeng.items.misc.ItemEncodedPattern;

import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingRecipeResolver;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

final class DysonCookingPattern {

    final ItemStack input, result;

    private DysonCookingPattern(final ItemStack input, final ItemStack result) {

        this.input = input;
        this.result = result;
    }

    static DysonCookingPattern verify(final ICraftingPatternDetails details,
                                      final World world) {

        // Crafting-table patterns report isCraftable and are rejected; only processing patterns
        // qualify.
        if (details == null || details.isCraftable()) return null;
        try {

            final ItemStack definition = details.getPattern();
            if (definition == null) return null;
            final ICraftingPatternDetails independent;
            if (definition.func_77973_b() instanceof DysonPatternItem)
                independent = DysonPatternCodec.decode(definition.func_77946_l(), world);
            else if (definition.func_77973_b().getClass() == ItemEncodedPattern.class
                    && details.getClass() == PatternHelper.class)
                independent = new PatternHelper(definition.func_77946_l(), world);
            else return null;

            // Requiring the same class and the same single input and output makes the supplied
            // details agree with a fresh decode of their own definition.
            if (independent == null || independent.isCraftable()
                    || independent.getClass() != details.getClass()) return null;
            final IAEItemStack input = singleItem(independent.getAEInputs());
            final IAEItemStack output = singleItem(independent.getAEOutputs());
            // The input must be exactly one item; the output may be any count that singleItem
            // accepts.
            if (input == null || input.getStackSize() != 1L || output == null
                    || !same(input, singleItem(details.getAEInputs()))
                    || !same(output, singleItem(details.getAEOutputs()))) return null;

            final ItemStack inputStack = input.getItemStack();
            final ItemStack expected = output.getItemStack();
            // An input carrying a tag, or either stack without a workbench key, is rejected.
            if (inputStack.func_77942_o()
                    || DysonWorkbenchPatterns.key(inputStack) == null
                    || DysonWorkbenchPatterns.key(expected) == null) return null;
            if (definition.func_77973_b() instanceof DysonPatternItem)
                return new DysonCookingPattern(inputStack, expected.func_77946_l());
            final ItemStack result = OreProcessingRecipeResolver.linkedCookingResult(inputStack);
            return DysonPatternCodec.sameStack(result, expected)
                    ? new DysonCookingPattern(inputStack, result.func_77946_l()) : null;
        } catch (final IllegalArgumentException | IllegalStateException malformedPattern) {
            return null;
        }
    }

    /**
     * Returns the only non-null entry if it is an item stack whose size is between 1 and
     * Integer.MAX_VALUE. For example, [null, 2 iron] gives the iron, but [iron, gold], a fluid
     * entry or an empty array gives null.
     */
    private static IAEItemStack singleItem(
            final IAEStack<?>[] stacks) {

        if (stacks == null) return null;
        IAEItemStack item = null;
        for (final IAEStack<?> stack : stacks) {

            if (stack == null) continue;
            if (item != null || !(stack instanceof IAEItemStack)
                    || stack.getStackSize() <= 0L || stack.getStackSize() > Integer.MAX_VALUE)
                return null;
            item = (IAEItemStack) stack;
        }
        return item;
    }

    private static boolean same(final IAEItemStack a, final IAEItemStack b) {

        // A null b counts as different; otherwise both the item type and the exact count must
        // match.
        return b != null && a.isSameType(b) && a.getStackSize() == b.getStackSize();
    }
}
