/*
 * Tests compression patterns: a blank pattern and one compressed item in a crafting grid craft a
 * pattern that encodes nine of that level into one of the next. The crafting test also posts the
 * crafted event to check that the compressed ingredient is given back, and decodes the pattern to
 * check its inputs and its outputs for matching and non-matching grids. The second test lists grid
 * layouts and levels that make no pattern, including the top level, and a pattern whose stored
 * target level was tampered with. decode() goes through the pattern item's own getPatternForItem.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import appeng.api.AEApi;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Compression patterns crafted from a blank pattern and a compressed item, and what they decode to. */
class DysonPatternTest {

    @Test
    void aBlankAndALevelThreeSailCraftAPatternOfNineLevelThreeIntoOneLevelFour() {
        ItemStack sail = AE2Net.compressed("compressed_sail", 3);
        // Five level-3 sails in one stack, so the give-back can be seen as a count change.
        sail.field_77994_a = 5;
        // The blank is the first ingredient and the sail the fifth.
        InventoryCrafting grid = AE2Net.grid(blank(), null, null, null, sail);
        ItemStack pattern = AE2Net.craft(grid);
        assertSame(AE2Net.stack("ae2_compression_pattern").func_77973_b(), pattern.func_77973_b());
        // Taking the pattern out of the crafting slot keeps the sail: only the blank is used up.
        FMLCommonHandler.instance().bus().post(
                new PlayerEvent.ItemCraftedEvent(TestWorld.player("ae2-pattern-crafter"), pattern, grid));
        // The handler returns one sail to the unchanged stack of 5, making 6.
        assertEquals(6, sail.field_77994_a);

        ICraftingPatternDetails details = decode(pattern);
        assertTrue(details.isCraftable());
        IAEItemStack[] inputs = details.getCondensedInputs();
        assertEquals(1, inputs.length);
        // One condensed input: nine level-3 sails.
        assertEquals(9, inputs[0].getStackSize());
        assertEquals(BigInteger.valueOf(3), CompressedItem.level(inputs[0].getItemStack()));
        ItemStack output = details.getOutput(DysonPatternCodec.grid(nine(AE2Net.compressed("compressed_sail", 3))),
                TestWorld.world());
        assertEquals(1, output.field_77994_a);
        // Nine level-3 sails give one level-4 sail.
        assertEquals(BigInteger.valueOf(4), CompressedItem.level(output));
        // Nine level-2 sails do not match the pattern, so there is no output.
        assertNull(details.getOutput(DysonPatternCodec.grid(nine(AE2Net.compressed("compressed_sail", 2))),
                TestWorld.world()));
    }

    @Test
    void onlyOneBlankWithOneCompressedItemBelowTheTopLevelMakesADecodablePattern() {
        ItemStack sail = AE2Net.compressed("compressed_sail", 3);
        assertNull(AE2Net.craft(blank(), blank(), sail));
        assertNull(AE2Net.craft(blank(), sail, sail));
        // A compressed sail without a level makes no pattern.
        assertNull(AE2Net.craft(blank(), AE2Net.stack("compressed_sail")));
        // top is 2^32767 − 1; a sail at this level makes no pattern, since there is no next level
        // to compress into.
        BigInteger top = BigInteger.TWO.pow(8 * 4096 - 1).subtract(BigInteger.ONE);
        assertNull(AE2Net.craft(blank(), CompressedItem.withLevel(AE2Net.stack("compressed_sail"), top)));

        // A pattern whose stored target no longer holds a valid level decodes to nothing.
        ItemStack pattern = AE2Net.craft(blank(), sail);
        // The stored target's CompressionLevel is overwritten with an int 3, which decode then
        // rejects.
        pattern.func_77978_p().func_74775_l("DysonCompressionTarget").func_74775_l("tag")
                .func_74768_a("CompressionLevel", 3);
        assertNull(decode(pattern));
    }

    private static ICraftingPatternDetails decode(ItemStack pattern) {
        return ((DysonPatternItem) pattern.func_77973_b()).getPatternForItem(pattern, TestWorld.world());
    }

    private static ItemStack blank() {
        return AEApi.instance().definitions().materials().blankPattern().maybeStack(1).get();
    }

    private static ItemStack[] nine(ItemStack stack) {
        ItemStack[] grid = new ItemStack[9];
        for (int i = 0; i < 9; i++) grid[i] = stack.func_77946_l();
        // Each slot gets its own copy, so no two slots share a stack object.
        return grid;
    }
}
