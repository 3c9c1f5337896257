/*
 * Starts a JEI instance over the mod for a test player, then asks it which categories and recipes
 * a focused stack has as input or output. It also reads the slot layout JEI would draw for one
 * recipe. The first test covers the compression category and the Dyson cell category with its
 * display recipes and catalyst. The second checks that an unrelated item gets no compression page
 * and that level one is built from its base.
 */
package com.tortevio.dysoncubeprojectaddon.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Jei;

/** JEI's compression page for a focused item, and its Dyson cell page, from the recipes the client has. */
class JeiCategoriesTest {
    @Test
    void aFocusedCompressedItemShowsTheStepBelowItAndTheCellPageListsTheFourCells() throws Exception {
        // Each test selects its own player before starting a fresh JEI instance, so the two tests
        // share no JEI state.
        TestWorld.playAs(TestWorld.player("jei"));
        Jei jei = Jei.start(TestWorld.host().mod);

        ItemStack level3 = CompressedItem.withLevel(DCPContent.Items.COMPRESSED_IRON_BLOCK.get(), BigInteger.valueOf(3));
        // Focusing on level 3 as an output must list the compression category among the types.
        assertTrue(jei.types(RecipeIngredientRole.OUTPUT, level3).contains(DCPJeiPlugin.COMPRESSION));
        List<CompressionRecipe> making = jei.recipes(DCPJeiPlugin.COMPRESSION, RecipeIngredientRole.OUTPUT, level3);
        // Exactly one compression recipe produces level 3, so there is no second path to it.
        assertEquals(1, making.size());
        Map<RecipeIngredientRole, List<List<ItemStack>>> shown = jei.layout(DCPJeiPlugin.COMPRESSION, making.get(0),
                RecipeIngredientRole.OUTPUT, level3);
        // Level 3 is laid out from nine input slots, each holding the level just below, 2.
        assertEquals(9, shown.get(RecipeIngredientRole.INPUT).size());
        for (List<ItemStack> slot : shown.get(RecipeIngredientRole.INPUT)) {
            assertEquals(BigInteger.TWO, CompressedItem.getLevel(slot.get(0)));
        }
        // The output slot keeps the focused level, 3.
        assertEquals(BigInteger.valueOf(3), CompressedItem.getLevel(shown.get(RecipeIngredientRole.OUTPUT).get(0).get(0)));
        // Iron blocks as input give the step to level one.
        assertEquals(List.of(DCPContent.Items.COMPRESSED_IRON_BLOCK.get()), jei.recipes(DCPJeiPlugin.COMPRESSION,
                RecipeIngredientRole.INPUT, new ItemStack(Items.IRON_BLOCK)).stream().map(CompressionRecipe::item).toList());

        List<DysonCellRecipeCategory.DisplayRecipe> cells = jei.recipes(DCPJeiPlugin.DYSON_CELLS);
        // The registry paths are sorted, so the check does not depend on the order in which JEI
        // returns recipes.
        assertEquals(List.of("dyson_exact_fluid_storage_cell", "dyson_exact_storage_cell", "dyson_fluid_storage_cell",
                "dyson_storage_cell"), cells.stream().map(cell -> BuiltInRegistries.f_257033_
                        .m_7981_(cell.output().m_41720_()).m_135815_()).sorted().toList());
        // The recipe is picked by its id path, not by its output item.
        DysonCellRecipeCategory.DisplayRecipe exact = cells.stream().filter(cell -> cell.id().m_135815_()
                .equals("dyson_exact_storage_cell")).findFirst().orElseThrow();
        // A null focus asks for the layout with no focused ingredient.
        shown = jei.layout(DCPJeiPlugin.DYSON_CELLS, exact, RecipeIngredientRole.INPUT, null);
        ItemStack ring = shown.get(RecipeIngredientRole.INPUT).get(0).get(0);
        // Input slot 0 holds a compressed item at level 20.
        assertEquals(BigInteger.valueOf(20), CompressedItem.getLevel(ring));
        // Input slot 4 holds the plain Dyson storage cell, so the exact cell is built from the
        // regular one.
        assertEquals("dyson_storage_cell", BuiltInRegistries.f_257033_
                .m_7981_(shown.get(RecipeIngredientRole.INPUT).get(4).get(0).m_41720_()).m_135815_());
        // Only the item of the first catalyst is compared, not its count or tag.
        assertEquals(Items.f_41960_, jei.catalysts(DCPJeiPlugin.DYSON_CELLS).get(0).m_41720_());
    }

    @Test
    void anItemNoCompressionMakesOrTakesGetsNoCompressionPage() throws Exception {
        TestWorld.playAs(TestWorld.player("jei_other"));
        Jei jei = Jei.start(TestWorld.host().mod);
        ItemStack dirt = new ItemStack(Items.f_42329_);
        assertTrue(jei.recipes(DCPJeiPlugin.COMPRESSION, RecipeIngredientRole.INPUT, dirt).isEmpty());
        // Dirt must not list the compression category as an output type either.
        assertTrue(!jei.types(RecipeIngredientRole.OUTPUT, dirt).contains(DCPJeiPlugin.COMPRESSION));
        // A level-one compressed item is made from its base, not from a level below.
        ItemStack level1 = CompressedItem.withLevel(DCPContent.Items.COMPRESSED_GOLD_BLOCK.get(), BigInteger.ONE);
        List<CompressionRecipe> making = jei.recipes(DCPJeiPlugin.COMPRESSION, RecipeIngredientRole.OUTPUT, level1);
        assertEquals(1, making.size());
        // baseOnly marks a recipe whose input is the base item rather than a lower compression
        // level.
        assertTrue(making.get(0).baseOnly());
    }
}
