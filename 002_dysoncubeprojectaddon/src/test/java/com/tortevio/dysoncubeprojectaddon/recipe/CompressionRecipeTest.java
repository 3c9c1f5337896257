/*
 * Nine identical items in a full crafting grid compress through the recipes the host loads: a base
 * item becomes level 1 of its compressed item, and nine of one level make a single stack of the
 * next level. Levels are BigInteger values, so they stay exact far past the range of any primitive
 * type. Grids with mixed levels, mixed items, an empty slot or fewer than nine cells produce
 * nothing.
 */
package com.tortevio.dysoncubeprojectaddon.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Compressed items crafted through the compression recipes the host loads from the mod's data. */
class CompressionRecipeTest {
    /**
     * Starting the test world first makes the host load the mod's recipe data before any test
     * crafts.
     */
    @BeforeAll
    static void start() {
        TestWorld.world();
    }

    @Test
    void nineBaseItemsMakeLevelOneAndNineOfALevelTheNext() {
        List<CompressionRecipe> loaded = new ArrayList<>();
        for (Recipe<?> recipe : TestWorld.world().m_7465_().m_44051_()) {
            if (recipe instanceof CompressionRecipe compression) loaded.add(compression);
        }
        // Exactly ten compression recipes must be among everything the recipe manager holds, and
        // the list is printed on failure.
        assertEquals(10, loaded.size(), loaded.toString());

        Item compressed = DCPContent.Items.COMPRESSED_IRON_BLOCK.get();
        ItemStack level1 = TestWorld.craft(nine(new ItemStack(Items.IRON_BLOCK)));
        assertSame(compressed, level1.m_41720_());
        assertEquals(BigInteger.ONE, CompressedItem.getLevel(level1));
        // Feeding the level 1 result back in, nine times over, must give one item at level 2
        // rather than a stack of nine.
        ItemStack level2 = TestWorld.craft(nine(level1));
        assertSame(compressed, level2.m_41720_());
        assertEquals(1, level2.m_41613_());
        assertEquals(BigInteger.TWO, CompressedItem.getLevel(level2));

        // Each other base packs into its own compressed item.
        assertSame(DCPContent.Items.COMPRESSED_BEAM.get(),
                TestWorld.craft(nine(new ItemStack(DCPContent.Items.BEAM_PACKAGE.get()))).m_41720_());
        assertSame(DCPContent.Items.COMPRESSED_SAIL.get(),
                TestWorld.craft(nine(new ItemStack(DCPContent.Items.SOLAR_SAIL_PACKAGE.get()))).m_41720_());
        assertSame(DCPContent.Items.COMPRESSED_GOLD_BLOCK.get(), TestWorld.craft(nine(new ItemStack(Items.GOLD_BLOCK))).m_41720_());
        assertSame(DCPContent.Items.COMPRESSED_NETHERITE_BLOCK.get(),
                TestWorld.craft(nine(new ItemStack(Items.NETHERITE_BLOCK))).m_41720_());
    }

    @Test
    void levelsPastAnyNumberTypeStayExact() {
        // 10^40 is larger than a long can hold (about 9.2 × 10^18), so the craft must return
        // exactly 10^40 + 1.
        BigInteger huge = BigInteger.TEN.pow(40);
        ItemStack next = TestWorld.craft(nine(CompressedItem.withLevel(DCPContent.Items.COMPRESSED_SAIL.get(), huge)));
        assertEquals(huge.add(BigInteger.ONE), CompressedItem.getLevel(next));
    }

    @Test
    void mixedLevelsItemsOrGridsDoNotCraft() {
        ItemStack iron = new ItemStack(Items.IRON_BLOCK);
        ItemStack level1 = TestWorld.craft(nine(iron));
        ItemStack level2 = TestWorld.craft(nine(level1));
        // Eight level 1 items and one level 2 item do not match, because every cell must hold the
        // same level.
        assertTrue(TestWorld.craft(level1, level1, level1, level1, level1, level1, level1, level1, level2).m_41619_());
        // A null ninth cell leaves the grid one short of nine, so no recipe matches.
        assertTrue(TestWorld.craft(iron, iron, iron, iron, iron, iron, iron, iron, null).m_41619_());
        assertTrue(TestWorld.craft(iron, iron, iron, iron, iron, iron, iron, iron, new ItemStack(Items.GOLD_BLOCK)).m_41619_());
        // A 2×2 grid with four level 1 items is queried directly on the recipe manager and must
        // find no recipe.
        assertTrue(TestWorld.world().m_7465_().m_44015_(RecipeType.f_44107_,
                TestWorld.grid(2, level1, level1, level1, level1), TestWorld.world()).isEmpty());
        // A compressed beam and a compressed sail of one level are no nine of a kind.
        ItemStack beam = CompressedItem.withLevel(DCPContent.Items.COMPRESSED_BEAM.get(), BigInteger.ONE);
        // The compressed beam and the compressed iron block are both at level 1 but are different
        // items, so the grid does not match.
        assertTrue(TestWorld.craft(beam, beam, beam, beam, beam, beam, beam, beam, level1).m_41619_());
    }

    /**
     * Every cell gets the same stack instance, which gives nine identical inputs of count one.
     */
    private static ItemStack[] nine(ItemStack stack) {
        ItemStack[] stacks = new ItemStack[9];
        for (int i = 0; i < 9; i++) stacks[i] = stack;
        return stacks;
    }
}
