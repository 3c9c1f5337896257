/*
 * Checks the compression pattern: crafted from an AE2 blank pattern and one compressed item, it
 * keeps that item as its target, decodes into an AE2 pattern taking nine of the target and giving
 * one of the next level, and is run in place by DysonWorkbenchPatterns against a grid's storage.
 * Other tests cover the grids the recipe refuses, targets that do not decode, and a push with too
 * few inputs. Each test that needs a network places its own powered drive with an exact Dyson
 * cell.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGrid;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;
import appeng.me.service.CraftingService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import org.junit.jupiter.api.Test;

/** The compression pattern crafted from a blank and its target, decoded, and run by the Dyson crafting. */
class CompressionPatternTest {
    @Test
    void aBlankAndACompressedItemMakeAPatternThatCompressesNineIntoTheNextLevel() {
        // Five sails sit in one slot to show the stack's count does not matter to the recipe.
        ItemStack sails = AE2Net.compressed("compressed_sail", 4);
        sails.m_41764_(5);
        // The blank goes in slot 0 and the sails in the centre slot 4 of a 3-wide grid.
        TransientCraftingContainer grid = TestWorld.grid(3, AEItems.BLANK_PATTERN.stack(), null, null,
                null, sails, null, null, null, null);
        // The recipe is looked up directly so that its result and its leftovers can be checked one
        // after the other on the same grid.
        CraftingRecipe recipe = TestWorld.world().m_7465_().m_44015_(RecipeType.f_44107_, grid, TestWorld.world())
                .orElseThrow();
        ItemStack pattern = recipe.m_5874_(grid, TestWorld.world().m_9598_());
        assertEquals(AE2Net.stack("compression_pattern").m_41720_(), pattern.m_41720_());
        // The target is read back from the attachment on the pattern stack and must match a
        // level-4 sail.
        ItemStack target = DCPAttachments.AE2_COMPRESSION_TARGET.get(pattern);
        assertTrue(ItemStack.m_41728_(AE2Net.compressed("compressed_sail", 4), target), target.toString());
        // Only the blank is used up: the compressed items go back to their slot.
        NonNullList<ItemStack> left = recipe.m_7457_(grid);
        assertTrue(left.get(0).m_41619_());
        assertTrue(ItemStack.m_41728_(AE2Net.compressed("compressed_sail", 4), left.get(4)));

        IPatternDetails details = PatternDetailsHelper.decodePattern(pattern, TestWorld.world());
        GenericStack input = details.getInputs()[0].getPossibleInputs()[0];
        assertEquals(AEItemKey.of(AE2Net.compressed("compressed_sail", 4)), input.what());
        // The nine may be split between the stack amount and the input's multiplier; only their
        // product is checked, as in 1 × 9 or 9 × 1.
        assertEquals(9, input.amount() * details.getInputs()[0].getMultiplier());
        // The output is the next level: level 4 in gives level 5 out.
        AEItemKey next = AEItemKey.of(AE2Net.compressed("compressed_sail", 5));
        assertEquals(new GenericStack(next, 1), details.getPrimaryOutput());

        // The Dyson crafting runs the pattern in place: nine of level 4 in, one of level 5 into the network.
        IGrid network = AE2Net.drive(new BlockPos(17010, 64, 0), AE2Net.stack("dyson_exact_storage_cell"))
                .getMainNode().getGrid();
        // One KeyCounter per pattern input, here the single input, holding exactly nine.
        KeyCounter nine = new KeyCounter();
        nine.add(input.what(), 9);
        assertTrue(DysonWorkbenchPatterns.pushPattern(network, (CraftingService) network.getCraftingService(),
                TestWorld.world(), details, new KeyCounter[]{nine}));
        // The crafted item is delivered into the network's storage by deliverPending before the
        // count is read.
        DysonWorkbenchPatterns.deliverPending(network);
        assertEquals(1, AE2Net.storage(network).getAvailableStacks().get(next));
    }

    @Test
    void thePatternRecipeWantsOneBlankAndOneCompressedItemOnly() {
        ItemStack blank = AEItems.BLANK_PATTERN.stack();
        ItemStack sail = AE2Net.compressed("compressed_sail", 1);
        // A blank with two compressed items gives nothing, so exactly one compressed item is
        // needed.
        assertTrue(TestWorld.craft(blank, sail, sail, null, null, null, null, null, null).m_41619_());
        assertTrue(TestWorld.craft(sail, null, null, null, null, null, null, null, null).m_41619_());
        // An iron block is not a compressed item, so the blank beside it gives nothing.
        assertTrue(TestWorld.craft(blank, new ItemStack(Items.IRON_BLOCK), null, null, null, null, null, null, null).m_41619_());
        // The blank and the item in other slots still craft, so the recipe does not depend on
        // positions.
        assertFalse(TestWorld.craft(null, null, blank, null, null, null, sail, null, null).m_41619_());
    }

    @Test
    void aPatternDecodesOnlyWhileItsTargetIsOneCompressedItemAndRunsOnlyOnNineOfIt() {
        // A fresh pattern item has no target and does not decode.
        ItemStack pattern = AE2Net.stack("compression_pattern");
        assertNull(PatternDetailsHelper.decodePattern(pattern, TestWorld.world()));
        // A plain iron block as target still does not decode.
        DCPAttachments.AE2_COMPRESSION_TARGET.set(pattern, new ItemStack(Items.IRON_BLOCK));
        assertNull(PatternDetailsHelper.decodePattern(pattern, TestWorld.world()));

        DCPAttachments.AE2_COMPRESSION_TARGET.set(pattern, AE2Net.compressed("compressed_iron_block", 2));
        IPatternDetails details = PatternDetailsHelper.decodePattern(pattern, TestWorld.world());
        IGrid network = AE2Net.drive(new BlockPos(17012, 64, 0), AE2Net.stack("dyson_exact_storage_cell"))
                .getMainNode().getGrid();
        // Eight items, one short of nine, so the push must be refused.
        KeyCounter eight = new KeyCounter();
        eight.add(AEItemKey.of(AE2Net.compressed("compressed_iron_block", 2)), 8);
        assertFalse(DysonWorkbenchPatterns.pushPattern(network, (CraftingService) network.getCraftingService(),
                TestWorld.world(), details, new KeyCounter[]{eight}));
    }
}
