/*
 * Loads the addon's NEI config and checks two of the recipe pages it registers: storage cells,
 * whose recipe for the exact cell uses a level 20 compressed stack, and compression, whose recipe
 * for a level 3 block takes nine inputs. The compression recipe is then handed to the overlay
 * handler registered for the encoding terminal's screen, which must fill all nine slots of that
 * screen's crafting grid. Handlers are found among NEI's registered crafting handlers by class.
 */
package com.tortevio.dysoncubeprojectaddon.integration.nei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigInteger;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.ClientDysonPatternEncodingGui;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import appeng.api.config.Actionable;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.storage.StorageName;
import appeng.core.sync.GuiBridge;
import appeng.me.Grid;
import appeng.tile.networking.TileCableBus;
import appeng.tile.storage.TileDrive;
import codechicken.nei.PositionedStack;
import codechicken.nei.api.API;
import codechicken.nei.recipe.ICraftingHandler;
import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import org.junit.jupiter.api.Test;

/** NEI's compression and storage cell pages, and the pattern fill from a shown recipe. */
class NEIDysonAddonConfigTest {

    @Test
    void theRegisteredPagesListTheRecipesAndTheirOverlayFillsTheEncodingGrid() {
        // The world is set up before the config loads; the returned world is not used.
        TestWorld.world();
        new NEIDysonAddonConfig().loadConfig();
        ItemStack exactCell = new ItemStack(GameRegistry.findItem(DysonAddon.ID, "dyson_exact_storage_cell"));
        // getRecipeHandler with "item" asks for the recipes that make exactCell.
        ICraftingHandler cells = handler(DysonNEIRecipeHandler.StorageCells.class).getRecipeHandler("item", exactCell);
        assertEquals(1, cells.numRecipes());
        assertSame(exactCell.func_77973_b(), cells.getResultStack(0).item.func_77973_b());
        // Ingredient 0 of the only cell recipe is a compressed stack at level 20.
        assertEquals(BigInteger.valueOf(20), CompressedItem.level(cells.getIngredientStacks(0).get(0).item));

        ItemStack level3 = CompressedItem.withLevel(
                new ItemStack(GameRegistry.findItem(DysonAddon.ID, "compressed_iron_block")), BigInteger.valueOf(3));
        ICraftingHandler compression = handler(DysonNEIRecipeHandler.Compression.class).getRecipeHandler("item", level3);
        assertEquals(1, compression.numRecipes());
        List<PositionedStack> inputs = compression.getIngredientStacks(0);
        assertEquals(9, inputs.size());
        // Index 8, the last of the nine inputs, is level 2, one below the level 3 result.
        assertEquals(BigInteger.TWO, CompressedItem.level(inputs.get(8).item));

        // The recipe's "+" button over the encoding terminal's screen fills its grid.
        ClientDysonPatternEncodingGui screen = encodingScreen(TestWorld.player("nei-pattern-fill"));
        // The overlay handler is looked up by screen class and by the
        // "dysoncubeproject_addon.compression" id, then given recipe 0.
        API.overlayHandlers.get(ClientDysonPatternEncodingGui.class).get("dysoncubeproject_addon.compression")
                .overlayRecipe(screen, compression, 0, false);
        var grid = screen.encodingMenu().getPatternTerminal().getAEInventoryByName(StorageName.CRAFTING_INPUT);
        // Each of the nine crafting input slots must hold a stack; the message names any empty
        // slot.
        for (int slot = 0; slot < 9; slot++) assertNotNull(grid.getAEStackInSlot(slot), "slot " + slot);
    }

    private static ICraftingHandler handler(Class<?> type) {
        // Takes the first registered handler of that class; orElseThrow fails the test when none
        // was registered.
        return API.craftingHandlers.stream().filter(type::isInstance).findFirst().orElseThrow();
    }

    /** AE2's pattern terminal screen for the encoding terminal over a powered drive, its container the player's open one. */
    private static ClientDysonPatternEncodingGui encodingScreen(EntityPlayerMP player) {
        TileDrive drive = new TileDrive();
        TestWorld.world().func_147455_a(9950, 64, 9000, drive);
        // The cable bus sits at x + 1 from the drive, and the terminal part goes on its UP face,
        // the same face the GUI is built for below.
        TileCableBus bus = new TileCableBus();
        TestWorld.world().func_147455_a(9951, 64, 9000, bus);
        bus.addPart(new ItemStack(GameRegistry.findItem(DysonAddon.ID, "dyson_pattern_encoding_terminal")),
                ForgeDirection.UP, player);
        TestWorld.tick(1);
        // Grid.updateAll runs after the tick and before the grid is read for its energy cache and
        // given 1000 units.
        Grid.updateAll();
        ((IEnergyGrid) drive.getProxy().getGrid().getCache(IEnergyGrid.class)).injectPower(1000, Actionable.MODULATE);
        // The screen is built through AE2's pattern terminal GUI entry, with the part on the UP
        // face.
        ClientDysonPatternEncodingGui screen = (ClientDysonPatternEncodingGui) GuiBridge.GUI_PATTERN_TERMINAL
                .ConstructGui(player.field_71071_by, ForgeDirection.UP, bus.getPart(ForgeDirection.UP));
        player.field_71070_bA = screen.encodingMenu();
        return screen;
    }
}
