/*
 * Finds crafting recipes whose result is one of four cell items and shows them in their own recipe
 * category as a 3 by 3 input grid with one output slot. collect walks the recipe manager once,
 * filters the recipes and turns each kept one into a DisplayRecipe that holds the candidate stacks
 * for each slot. setRecipe later lays those stacks out by slot index. Both methods share the grid
 * constants, so collect keeps only recipes with exactly nine ingredients, which setRecipe reads by
 * position 0 to 8.
 */
package com.tortevio.dysoncubeprojectaddon.integration.jei;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

final class DysonCellRecipeCategory implements IRecipeCategory<DysonCellRecipeCategory.DisplayRecipe> {
    
    /**
     * Pixel step between slot positions; with ORIGIN at 1, the three columns sit at x 1, 19 and
     * 37.
     */
    private static final int SLOT_SIZE = 18;
    
    private static final int GRID_SIDE = 3;
    
    private static final int GRID_SLOTS = GRID_SIDE * GRID_SIDE;
    
    private static final int ORIGIN = 1;
    
    /**
     * The output sits on the middle row at x 59, and 59 plus 18 is 77, which is inside the 78
     * pixel wide background.
     */
    private static final int OUTPUT_X = 59;
    private static final ResourceLocation STORAGE_CELL =
            new ResourceLocation("dysoncubeproject_addon", "dyson_storage_cell");
    
    /**
     * Only results whose registry id is in this set are collected; the first entry also supplies
     * the category icon.
     */
    private static final Set<ResourceLocation> CELL_OUTPUTS = Set.of(
            STORAGE_CELL,
            new ResourceLocation("dysoncubeproject_addon", "dyson_fluid_storage_cell"),
            new ResourceLocation("dysoncubeproject_addon", "dyson_exact_storage_cell"),
            new ResourceLocation("dysoncubeproject_addon", "dyson_exact_fluid_storage_cell"));
    
    private final IDrawable background;
    private final IDrawable slotBackground;
    private final IDrawable icon;
    DysonCellRecipeCategory(IGuiHelper guiHelper) {
        background = guiHelper.createBlankDrawable(78, 56);
        slotBackground = guiHelper.getSlotDrawable();
        // The icon is looked up in the registry once, when the category is constructed, using the
        // storage cell id.
        icon = guiHelper.createDrawableItemStack(BuiltInRegistries.f_257033_.m_7745_(STORAGE_CELL).m_7968_());
    }
    
    /**
     * Builds an immutable list with one display recipe per kept recipe, in the recipe manager's
     * iteration order.
     */
    static List<DisplayRecipe> collect(RecipeManager manager, RegistryAccess access) {
        ArrayList<DisplayRecipe> result = new ArrayList<>();
        for (Recipe<?> recipe : manager.m_44051_()) {
            // Skips recipes that are not crafting recipes, and crafting recipes for which m_5598_
            // returns false.
            if (!(recipe instanceof CraftingRecipe crafting) || !crafting.m_5598_()) {
                continue;
            }
            ItemStack output = crafting.m_8043_(access);
            // Drops results for which m_41619_ is true, and results whose registry id is not one
            // of the cell ids.
            if (output.m_41619_() || !CELL_OUTPUTS.contains(
                    BuiltInRegistries.f_257033_.m_7981_(output.m_41720_()))) {
                continue;
            }
            NonNullList<Ingredient> ingredients = crafting.m_7527_();
            // Nine is required because setRecipe calls inputs().get(index) for indices 0 to 8; a
            // list of four ingredients would throw there, so it is skipped here.
            if (ingredients.size() != GRID_SLOTS) {
                continue;
            }
            // Each grid slot shows every stack its ingredient accepts.
            List<List<ItemStack>> inputs = ingredients.stream()
                    .map(ingredient -> Arrays.stream(ingredient.m_43908_())
                            .map(ItemStack::m_41777_)
                            .toList())
                    .toList();
            result.add(new DisplayRecipe(crafting.m_6423_(), inputs, output.m_41777_()));
        }
        return List.copyOf(result);
    }
    
    @Override
    public RecipeType<DisplayRecipe> getRecipeType() {
        return DCPJeiPlugin.DYSON_CELLS;
    }
    
    @Override
    public Component getTitle() {
        return Component.m_237115_("jei.dysoncubeproject.category.dyson_cells");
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
    public ResourceLocation getRegistryName(DisplayRecipe recipe) {
        return recipe.id();
    }
    
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, DisplayRecipe recipe, IFocusGroup focuses) {
        // Placement is row by row: index 5 gives column 5 % 3 = 2 and row 5 / 3 = 1, so x = 1 + 36
        // = 37 and y = 1 + 18 = 19.
        for (int index = 0; index < GRID_SLOTS; index++) {
            int x = ORIGIN + (index % GRID_SIDE) * SLOT_SIZE;
            int y = ORIGIN + (index / GRID_SIDE) * SLOT_SIZE;
            // The slot background is drawn one pixel up and to the left of the slot position.
            builder.addSlot(RecipeIngredientRole.INPUT, x, y)
                    .setBackground(slotBackground, -1, -1)
                    .addItemStacks(recipe.inputs().get(index));
        }
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_X, ORIGIN + SLOT_SIZE)
                .setBackground(slotBackground, -1, -1)
                .addItemStack(recipe.output());
    }
    /**
     * Snapshot built by collect: the source recipe id, one list of accepted stacks per grid slot
     * in row order, and the result stack.
     */
    record DisplayRecipe(
            ResourceLocation id, List<List<ItemStack>> inputs, ItemStack output) {
    }
}
