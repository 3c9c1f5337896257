/*
 * Lays out one JEI page for a compression recipe: a 3x3 grid of input slots on the left and one
 * output slot to the right, drawn on a blank background sized from the slot constants. setRecipe
 * uses a matching output focus if there is one, otherwise a matching input focus.
 * CompressionRecipeFocus turns that focus into the concrete input stack and into the output one
 * level higher. The same input stack fills all nine grid slots.
 */
package com.tortevio.dysoncubeprojectaddon.integration.jei;

import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.util.Optional;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Shows a 3x3 grid filled with the input beside the compressed output.
 */
public final class CompressionRecipeCategory implements IRecipeCategory<CompressionRecipe> {
    private static final int SLOT_SIZE = 18;
    private static final int GRID_ORIGIN_X = 1;
    private static final int GRID_ORIGIN_Y = 1;
    private static final int GRID_WIDTH = SLOT_SIZE * 3;
    private static final int GRID_HEIGHT = SLOT_SIZE * 3;
    private static final int ARROW_GAP = 4;
    /**
     * 54 for the grid, 4 for the gap, 18 for the output slot and 2 for the border make 78 pixels;
     * HEIGHT is 54 + 2 = 56.
     */
    private static final int WIDTH = GRID_WIDTH + ARROW_GAP + SLOT_SIZE + 2;
    private static final int HEIGHT = GRID_HEIGHT + 2;

    private final IDrawable background;
    private final IDrawable icon;
    private final RecipeType<CompressionRecipe> recipeType;

    public CompressionRecipeCategory(IGuiHelper guiHelper, RecipeType<CompressionRecipe> recipeType) {
        this.recipeType = recipeType;
        this.background = guiHelper.createBlankDrawable(WIDTH, HEIGHT);
        this.icon = guiHelper.createDrawableItemStack(
                new ItemStack(DCPContent.Items.COMPRESSED_IRON_BLOCK.get()));
        // Assigned here although it is declared at the end of the class; the grid slots and the
        // output slot both draw it.
        this.slotBackground = guiHelper.getSlotDrawable();
    }

    @Override
    public RecipeType<CompressionRecipe> getRecipeType() {
        return recipeType;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("jei.dysoncubeproject.category.compression");
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public ResourceLocation getRegistryName(CompressionRecipe recipe) {
        return recipe.m_6423_();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, CompressionRecipe recipe, IFocusGroup focuses) {
        // Only focuses that CompressionRecipeFocus.matches accepts for this recipe count, so an
        // unrelated focus falls through to the default input.
        Optional<IFocus<ItemStack>> focus = focuses.getItemStackFocuses(RecipeIngredientRole.OUTPUT)
                .filter(entry -> CompressionRecipeFocus.matches(recipe,
                        entry.getTypedValue().getIngredient(), entry.getRole()))
                .findFirst()
                .or(() -> focuses.getItemStackFocuses(RecipeIngredientRole.INPUT)
                        .filter(entry -> CompressionRecipeFocus.matches(recipe,
                                entry.getTypedValue().getIngredient(), entry.getRole()))
                        .findFirst());
        ItemStack input = focus
                .map(entry -> CompressionRecipeFocus.input(recipe,
                        entry.getTypedValue().getIngredient(), entry.getRole()))
                .orElseGet(() -> CompressionRecipeFocus.input(recipe, ItemStack.f_41583_, RecipeIngredientRole.INPUT));

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Positions step by SLOT_SIZE from the 1-pixel origin, giving x and y values of 1,
                // 19 and 37; the -1 offsets draw the slot texture one pixel up and to the left of
                // the item position.
                var slot = builder.addSlot(RecipeIngredientRole.INPUT,
                        GRID_ORIGIN_X + column * SLOT_SIZE, GRID_ORIGIN_Y + row * SLOT_SIZE)
                        .setBackground(slotBackground, -1, -1);
                slot.addItemStack(input);
            }
        }

        int x = GRID_WIDTH + ARROW_GAP;
        // (56 - 18) / 2 = 19 centres the output slot vertically beside the grid; its x is 54 + 4 +
        // 1 = 59.
        int y = (HEIGHT - SLOT_SIZE) / 2;
        var output = builder.addSlot(RecipeIngredientRole.OUTPUT, x + GRID_ORIGIN_X, y)
                .setBackground(slotBackground, -1, -1);
        output.addItemStack(CompressionRecipeFocus.output(recipe, input));
    }

    private final IDrawable slotBackground;
}
