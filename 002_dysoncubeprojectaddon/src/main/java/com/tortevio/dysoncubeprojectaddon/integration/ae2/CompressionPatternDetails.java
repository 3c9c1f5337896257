package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.math.BigInteger;
import java.util.Arrays;

import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * A compression pattern: nine items of the stored target (a compressed item at some level) craft
 * one item of the next level. The target sits in the pattern stack's tag
 * (DCPAttachments.AE2_COMPRESSION_TARGET); equality follows the pattern stack alone.
 */
public final class CompressionPatternDetails implements IPatternDetails {
    private static final int GRID_SIZE = 9;

    private final AEItemKey definition;
    private final AEItemKey input;
    private final GenericStack output;

    private CompressionPatternDetails(AEItemKey definition, AEItemKey input, GenericStack output) {
        this.definition = definition;
        this.input = input;
        this.output = output;
    }

    /**
     * Null unless the definition is a compression pattern whose target is a single compressed
     * item, and the current recipes still compress nine of it into exactly the next level.
     */
    public static CompressionPatternDetails decode(AEItemKey definition, Level level) {
        if (definition == null || level == null || !(definition.getItem() instanceof CompressionPatternItem)) {
            return null;
        }
        ItemStack target = DCPAttachments.AE2_COMPRESSION_TARGET.get(definition.getReadOnlyStack());
        if (target == null || target.m_41619_() || target.m_41613_() != 1
                || !(target.m_41720_() instanceof CompressedItem)) {
            return null;
        }
        ItemStack[] slots = new ItemStack[GRID_SIZE];
        Arrays.fill(slots, target);
        TransientCraftingContainer grid = DysonWorkbenchPatterns.craftingGrid(slots);
        // The recipe is looked up again on every decode, so a removed recipe stops the pattern.
        var recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level).orElse(null);
        if (!(recipe instanceof CompressionRecipe compression) || compression.baseOnly()) {
            return null;
        }
        ItemStack result = compression.m_5874_(grid, level.m_9598_());
        ItemStack expected = target.m_41777_();
        DCPAttachments.COMPRESSION_LEVEL.set(expected, CompressedItem.getLevel(target).add(BigInteger.ONE));
        if (!ItemStack.m_41728_(result, expected)) {
            return null;
        }
        return new CompressionPatternDetails(definition, AEItemKey.of(target), new GenericStack(AEItemKey.of(result), 1));
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return new IInput[] {new Input()};
    }

    @Override
    public GenericStack[] getOutputs() {
        return new GenericStack[] {output};
    }

    @Override
    public GenericStack getPrimaryOutput() {
        return output;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompressionPatternDetails details && details.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    /** The nine grid slots as one input: the target, nine times, with nothing left behind. */
    private final class Input implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] {new GenericStack(input, 1)};
        }

        @Override
        public long getMultiplier() {
            return GRID_SIZE;
        }

        @Override
        public boolean isValid(AEKey key, Level level) {
            return input.equals(key);
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
