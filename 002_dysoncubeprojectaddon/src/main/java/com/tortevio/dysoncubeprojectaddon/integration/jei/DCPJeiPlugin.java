/*
 * Registers this addon with JEI. The compression category and its recipe manager plugin are always
 * registered; the Dyson cell category, its recipes and its catalyst only while AE2 integration is
 * enabled. Compression recipes are never passed to registerRecipes. They reach JEI only through
 * CompressionRecipeManagerPlugin, which reads JeiClientRecipes.compressionRecipes on each lookup.
 */
package com.tortevio.dysoncubeprojectaddon.integration.jei;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

@JeiPlugin
public final class DCPJeiPlugin implements IModPlugin {
    /**
     * Public, unlike DYSON_CELLS, so it can be used outside this package.
     */
    public static final RecipeType<CompressionRecipe> COMPRESSION = RecipeType.create(
            "dysoncubeproject_addon", "compression", CompressionRecipe.class);
    static final RecipeType<DysonCellRecipeCategory.DisplayRecipe> DYSON_CELLS = RecipeType.create(
            "dysoncubeproject_addon", "dyson_cells", DysonCellRecipeCategory.DisplayRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("dysoncubeproject_addon", "jei_plugin");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(new CompressionRecipeCategory(guiHelper, COMPRESSION));
        // The same check also guards the recipes and the catalyst, so nothing is added for a Dyson
        // cell category that was never registered.
        if (DysonCubeProject.isAE2IntegrationEnabled()) {
            registration.addRecipeCategories(new DysonCellRecipeCategory(guiHelper));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (DysonCubeProject.isAE2IntegrationEnabled()) {
            registration.addRecipes(DYSON_CELLS, JeiClientRecipes.dysonCellRecipes());
        }
    }

    @Override
    public void registerAdvanced(IAdvancedRegistration registration) {
        registration.addRecipeManagerPlugin(new CompressionRecipeManagerPlugin(JeiClientRecipes::compressionRecipes));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // The same m_7968_() stack of Items.f_41960_ serves as the catalyst for both categories.
        registration.addRecipeCatalyst(Items.f_41960_.m_7968_(), COMPRESSION);
        if (DysonCubeProject.isAE2IntegrationEnabled()) {
            registration.addRecipeCatalyst(Items.f_41960_.m_7968_(), DYSON_CELLS);
        }
    }
}
