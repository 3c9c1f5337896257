/*
 * Shows the add-on's recipes in NEI as 3×3 grids. Each subclass names a category and decides in
 * inspect which recipes match a lookup. query passes every IRecipe from
 * CraftingManager.func_77594_a().func_77592_b() to inspect, which calls add for each match. add
 * stores a Grid with one stack around the edge, another in the centre, and the result beside it.
 * getOverlayIdentifier gives the id that DysonNEIPatternFill registers for compression, so NEI can
 * fill the pattern grid from these entries.
 */
package com.tortevio.dysoncubeprojectaddon.integration.nei;

import codechicken.nei.PositionedStack;
import codechicken.nei.recipe.TemplateRecipeHandler;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCellRecipe;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Gui;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.util.StatCollector;

/** NEI presentation for the add-on's compression and storage cell recipes. */
public abstract class DysonNEIRecipeHandler extends TemplateRecipeHandler {
    /**
     * Top-left pixel of the input grid; DysonNEIPatternFill reuses it to map stack positions back
     * to slots.
     */
    static final int GRID_X = 2;
    static final int GRID_Y = 2;

    private static final int STRIDE = 18;
    private static final int RESULT_X = 60;
    /**
     * Level with the middle grid row, at y 20.
     */
    private static final int RESULT_Y = GRID_Y + STRIDE;

    abstract String category();

    abstract void inspect(IRecipe recipe, ItemStack focus, boolean usage);

    @Override
    public final String getRecipeName() {
        return StatCollector.func_74838_a("jei.dysoncubeproject.category." + category());
    }

    @Override
    public final String getOverlayIdentifier() {
        return "dysoncubeproject_addon." + category();
    }

    @Override
    public final String getGuiTexture() {
        return "textures/gui/container/crafting_table.png";
    }

    @Override
    public final void loadCraftingRecipes(String id, Object... parameters) {
        // A lookup by this handler's overlay id or by "all" lists every matching recipe with no
        // focus; other ids go to the superclass.
        if (getOverlayIdentifier().equals(id) || "all".equals(id)) {
            query(null, false);
        } else {
            super.loadCraftingRecipes(id, parameters);
        }
    }

    @Override
    public final void loadCraftingRecipes(ItemStack result) {
        query(result, false);
    }

    @Override
    public final void loadUsageRecipes(ItemStack ingredient) {
        query(ingredient, true);
    }

    /**
     * A null focus lists everything; usage says whether the focus is an ingredient rather than a
     * result.
     */
    private void query(ItemStack focus, boolean usage) {
        for (Object value : CraftingManager.func_77594_a().func_77592_b()) {
            if (value instanceof IRecipe) {
                inspect((IRecipe) value, focus, usage);
            }
        }
    }

    @Override
    public final void drawBackground(int index) {
        for (PositionedStack slot : getIngredientStacks(index)) {
            drawSlot(slot.relx, slot.rely);
        }
        drawSlot(RESULT_X, RESULT_Y);
    }

    /**
     * Layers three rectangles through Gui.func_73734_a around the 16×16 item area at x, y, the
     * first reaching one pixel past it on every side, to frame each slot.
     */
    private static void drawSlot(int x, int y) {
        Gui.func_73734_a(x - 1, y - 1, x + 17, y + 17, 0xFFFFFFFF);
        Gui.func_73734_a(x - 1, y - 1, x + 16, y + 16, 0xFF373737);
        Gui.func_73734_a(x, y, x + 16, y + 16, 0xFF8B8B8B);
    }

    /**
     * Skips the entry if any stack is null, as when a preview or result method yields nothing.
     */
    final void add(ItemStack edge, ItemStack center, ItemStack output) {
        if (edge != null && center != null && output != null) {
            arecipes.add(new Grid(edge, center, output));
        }
    }

    public static final class Compression extends DysonNEIRecipeHandler {
        @Override
        String category() {
            return "compression";
        }

        @Override
        void inspect(IRecipe recipe, ItemStack focus, boolean usage) {
            if (!(recipe instanceof CompressionRecipe)) {
                return;
            }
            CompressionRecipe compression = (CompressionRecipe) recipe;
            // Without a focus, the recipe is shown at level 1.
            BigInteger level = BigInteger.ONE;
            if (focus != null) {
                // A usage lookup matches the focus against the input preview and a result lookup
                // against the recipe's func_77571_b, comparing only func_77973_b.
                ItemStack sample = usage ? compression.previewInput(level) : compression.func_77571_b();
                if (sample.func_77973_b() != focus.func_77973_b()) {
                    return;
                }
                if (!compression.upgradesCompression() && usage) {
                    // Usage lookups for non-upgrading recipes keep the base level.
                } else {
                    // For a result lookup the input level is one below the focus level. Upgrading
                    // recipes then need a positive level and other recipes exactly zero. A focus
                    // at level 3 shows an upgrading recipe at level 2, and a non-upgrading recipe
                    // matches a result focus only at level 1.
                    level = CompressedItem.level(focus);
                    if (level == null) {
                        return;
                    }
                    if (!usage) {
                        level = level.subtract(BigInteger.ONE);
                    }
                    if (compression.upgradesCompression()
                            ? level.signum() <= 0 : level.signum() != 0) {
                        return;
                    }
                }
            }
            // The same input fills all nine slots.
            ItemStack input = compression.previewInput(level);
            add(input, input, compression.previewOutput(level));
        }
    }

    public static final class StorageCells extends DysonNEIRecipeHandler {
        @Override
        String category() {
            return "dyson_cells";
        }

        @Override
        void inspect(IRecipe recipe, ItemStack focus, boolean usage) {
            if (!(recipe instanceof DysonCellRecipe)) {
                return;
            }
            DysonCellRecipe cell = (DysonCellRecipe) recipe;
            // For a usage lookup, a focus accepted as the centre is shown as a func_77946_l copy
            // with field_77994_a set to 1. A focus accepted only as gold keeps the preview centre.
            // A result lookup keeps the preview centre and only checks func_77969_a of the
            // recipe's func_77571_b against the focus.
            ItemStack center = cell.previewCenter();
            if (focus != null) {
                if (usage) {
                    if (cell.acceptsCenter(focus)) {
                        center = focus.func_77946_l();
                        center.field_77994_a = 1;
                    } else if (!cell.acceptsGold(focus)) {
                        return;
                    }
                } else if (!cell.func_77571_b().func_77969_a(focus)) {
                    return;
                }
            }
            // The result is computed for whichever centre was chosen, so a usage lookup shows what
            // that centre yields.
            add(cell.previewGold(), center, cell.resultForCenter(center));
        }
    }

    /**
     * Nine inputs in row-major order, with index 4 as the centre. Each sits at GRID_X and GRID_Y
     * plus 18 pixels per column and row, so index 5 is at 38, 20. Every stack is passed through
     * func_77946_l.
     */
    private final class Grid extends CachedRecipe {
        private final List<PositionedStack> inputs = new ArrayList<PositionedStack>(9);
        private final PositionedStack output;

        Grid(ItemStack edge, ItemStack center, ItemStack result) {
            for (int i = 0; i < 9; i++) {
                ItemStack stack = i == 4 ? center : edge;
                inputs.add(new PositionedStack(stack.func_77946_l(), GRID_X + STRIDE * (i % 3), GRID_Y + STRIDE * (i / 3), false));
            }
            output = new PositionedStack(result.func_77946_l(), RESULT_X, RESULT_Y, false);
        }

        @Override
        public List<PositionedStack> getIngredients() {
            return inputs;
        }

        @Override
        public PositionedStack getResult() {
            return output;
        }
    }
}
