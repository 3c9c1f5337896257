/*
 * Lets the AE2 pattern encoding screen take recipes from NEI. register attaches one handler per
 * supported NEI category to ClientDysonPatternEncodingGui. When a recipe is overlaid, inputs and
 * result turn its stacks into a nine-slot array and an output, which go to
 * encodingMenu().requestFill with the handler's RecipeKind. canFillCraftingGrid applies the same
 * checks, so filling is offered only when overlayRecipe would send a request.
 */
package com.tortevio.dysoncubeprojectaddon.integration.nei;

import codechicken.nei.PositionedStack;
import codechicken.nei.api.API;
import codechicken.nei.api.IOverlayHandler;
import codechicken.nei.recipe.GuiOverlayButton;
import codechicken.nei.recipe.IRecipeHandler;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.ClientDysonPatternEncodingGui;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternEncodingContainer.RecipeKind;

import cpw.mods.fml.common.Loader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

/** Fills the pattern encoding grid from supported NEI recipe overlays. */
final class DysonNEIPatternFill implements IOverlayHandler {
    /**
     * Pixel spacing between neighbouring grid slots.
     */
    private static final int STRIDE = 18;

    private final int gridX;
    private final int gridY;
    private final RecipeKind kind;

    private DysonNEIPatternFill(int gridX, int gridY, RecipeKind kind) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.kind = kind;
    }

    static void register() {
        // Grid origins are where each category draws its 3×3 input grid. The compression entry
        // reuses the recipe handler's own constants so positions line up, and cooking kinds pass
        // 0, 0 because their single input is not mapped by position.
        register("crafting", new DysonNEIPatternFill(25, 6, RecipeKind.CRAFTING));
        register("dysoncubeproject_addon.compression",
                new DysonNEIPatternFill(DysonNEIRecipeHandler.GRID_X, DysonNEIRecipeHandler.GRID_Y, RecipeKind.CRAFTING));
        register("smelting", new DysonNEIPatternFill(0, 0, RecipeKind.SMELTING));
        // The blast furnace category is registered only when the mod with id etfuturum is present.
        if (Loader.isModLoaded("etfuturum")) {
            register("etfuturum.blastfurnace", new DysonNEIPatternFill(0, 0, RecipeKind.BLASTING));
        }
    }

    private static void register(String category, DysonNEIPatternFill handler) {
        API.registerGuiOverlayHandler(ClientDysonPatternEncodingGui.class, handler, category);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void overlayRecipe(GuiContainer screen, IRecipeHandler recipe,
                              int index, boolean maxTransfer) {
        if (!(screen instanceof ClientDysonPatternEncodingGui)) {
            return;
        }
        ItemStack[] inputs = inputs(recipe.getIngredientStacks(index));
        ItemStack result = result(recipe, index);
        if (inputs != null && result != null) {
            ((ClientDysonPatternEncodingGui) screen).encodingMenu().requestFill(kind, inputs, result.func_77946_l());
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean canFillCraftingGrid(GuiContainer screen, IRecipeHandler recipe,
                                       int index) {
        return screen instanceof ClientDysonPatternEncodingGui && inputs(recipe.getIngredientStacks(index)) != null
                && result(recipe, index) != null;
    }

    /**
     * Marks every ingredient as present without checking any inventory.
     */
    @Override
    @SuppressWarnings("deprecation")
    public List<GuiOverlayButton.ItemOverlayState> presenceOverlay(
            GuiContainer screen, IRecipeHandler recipe, int index) {
        List<PositionedStack> ingredients = recipe.getIngredientStacks(index);
        List<GuiOverlayButton.ItemOverlayState> states = new ArrayList<GuiOverlayButton.ItemOverlayState>(ingredients.size());
        for (PositionedStack slot : ingredients) {
            states.add(new GuiOverlayButton.ItemOverlayState(slot, true));
        }
        return states;
    }

    @Override
    public boolean requireShiftForOverlayRecipe() {
        return false;
    }

    /**
     * Returns null, meaning no fill, for zero or more than nine stacks, or for a cooking recipe
     * with other than one stack. It also returns null for a slot that is null, has a null item or
     * null func_77973_b, has a field_77994_a other than 1, or has a func_77960_j equal to the
     * ore-dictionary wildcard. Two stacks landing in one cell also give null.
     */
    private ItemStack[] inputs(List<PositionedStack> selected) {
        boolean cooking = kind != RecipeKind.CRAFTING;
        if (selected.isEmpty() || selected.size() > 9 || cooking && selected.size() != 1) {
            return null;
        }

        ItemStack[] inputs = new ItemStack[9];
        for (PositionedStack slot : selected) {
            if (slot == null || slot.item == null || slot.item.func_77973_b() == null
                    || slot.item.field_77994_a != 1 || slot.item.func_77960_j() == OreDictionary.WILDCARD_VALUE) {
                return null;
            }
            int index = 0;
            if (!cooking) {
                // Crafting stacks are placed by their offset from the grid origin, which must fall
                // exactly on one of nine 18-pixel cells: with origin 25, 6 a stack at 61, 24 gives
                // offset 36, 18, which is column 2, row 1, index 5.
                int x = slot.relx - gridX;
                int y = slot.rely - gridY;
                if (x < 0 || x >= STRIDE * 3 || y < 0 || y >= STRIDE * 3 || x % STRIDE != 0 || y % STRIDE != 0) {
                    return null;
                }
                index = x / STRIDE + 3 * (y / STRIDE);
            }
            // A second stack on an occupied cell rejects the whole recipe.
            if (inputs[index] != null) {
                return null;
            }
            inputs[index] = slot.item.func_77946_l();
        }
        return inputs;
    }

    /**
     * Accepts a result whose field_77994_a is from 1 to Byte.MAX_VALUE; the stack itself is
     * returned, and overlayRecipe passes on func_77946_l of it.
     */
    private static ItemStack result(IRecipeHandler recipe, int index) {
        PositionedStack result = recipe.getResultStack(index);
        return result != null && result.item != null && result.item.func_77973_b() != null
                && result.item.field_77994_a > 0 && result.item.field_77994_a <= Byte.MAX_VALUE ? result.item : null;
    }
}
