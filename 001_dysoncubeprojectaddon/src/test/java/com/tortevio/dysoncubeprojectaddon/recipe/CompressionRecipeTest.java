/*
 * Builds crafting grids by hand and runs them through the game's registered crafting recipes in
 * order. The tests check that nine equal items compress one level and that every other grid finds
 * no recipe. Levels are read back as BigIntegers with CompressedItem.level.
 */
package com.tortevio.dysoncubeprojectaddon.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Compressed items crafted in a 3x3 grid, matched against the registered recipes as the game does. */
class CompressionRecipeTest {

    @BeforeAll
    static void start() {
        // Runs once before any test, so the test world is in place before craft hands it to each
        // recipe's match check.
        TestWorld.world();
    }

    /** The first registered recipe that matches the grid, and its result; null when none matches. */
    private static ItemStack craft(InventoryCrafting grid) {
        for (Object recipe : CraftingManager.func_77594_a().func_77592_b()) {
            // The recipe list is walked as plain Objects and cast, so each entry must be an
            // IRecipe; the first match wins even if a later recipe would also match.
            if (((IRecipe) recipe).func_77569_a(grid, TestWorld.world())) return ((IRecipe) recipe).func_77572_b(grid);
        }
        return null;
    }

    private static InventoryCrafting grid(int width, ItemStack... stacks) {
        // The height comes from the stack count: nine stacks at width 3 give a 3x3 grid, four at
        // width 2 give 2x2; a null entry leaves that slot empty.
        InventoryCrafting grid = new InventoryCrafting(null, width, stacks.length / width);
        for (int i = 0; i < stacks.length; i++) grid.func_70299_a(i, stacks[i]);
        return grid;
    }

    private static InventoryCrafting nine(ItemStack stack) {
        ItemStack[] stacks = new ItemStack[9];
        // Each slot gets its own copy, so the grid never holds the stack the caller passed in,
        // which the caller then reuses, as with level1 for the next level.
        for (int i = 0; i < 9; i++) stacks[i] = stack.func_77946_l();
        return grid(3, stacks);
    }

    @Test
    void nineBaseItemsMakeLevelOneAndNineOfALevelTheNext() {
        Item compressed = GameRegistry.findItem(DysonAddon.ID, "compressed_iron_block");
        ItemStack level1 = craft(nine(new ItemStack(Blocks.field_150339_S)));
        assertSame(compressed, level1.func_77973_b());
        assertEquals(BigInteger.ONE, CompressedItem.level(level1));
        ItemStack level2 = craft(nine(level1));
        assertSame(compressed, level2.func_77973_b());
        assertEquals(1, level2.field_77994_a);
        assertEquals(BigInteger.TWO, CompressedItem.level(level2));
    }

    @Test
    void mixedLevelsItemsOrGridsDoNotCraft() {
        ItemStack iron = new ItemStack(Blocks.field_150339_S);
        ItemStack level1 = craft(nine(iron));
        ItemStack level2 = craft(nine(level1));
        // Each grid breaks one rule in turn: a level-two item among level ones, an empty ninth
        // slot, another block in the ninth slot, and a 2x2 grid with only four items.
        assertNull(craft(grid(3, level1, level1, level1, level1, level1, level1, level1, level1, level2)));
        assertNull(craft(grid(3, iron, iron, iron, iron, iron, iron, iron, iron, null)));
        assertNull(craft(grid(3, iron, iron, iron, iron, iron, iron, iron, iron, new ItemStack(Blocks.field_150340_R))));
        assertNull(craft(grid(2, level1, level1, level1, level1)));
        // A compressed item of another kind, or one without a level, is no ingredient either.
        ItemStack plain = new ItemStack(level1.func_77973_b());
        assertNull(craft(grid(3, plain, plain, plain, plain, plain, plain, plain, plain, plain)));
    }
}
