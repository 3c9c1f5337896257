package com.tortevio.dysoncubeprojectaddon.integration.jei;

import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * The recipes JEI shows, read from the client level's recipe manager (what the server synced).
 * Without a level there are none yet.
 */
final class JeiClientRecipes {
    private JeiClientRecipes() {
    }

    static List<DysonCellRecipeCategory.DisplayRecipe> dysonCellRecipes() {
        Level level = Minecraft.m_91087_().f_91073_;
        return level == null ? List.of() : DysonCellRecipeCategory.collect(level.m_7465_(), level.m_9598_());
    }

    /** Read again on every call, so focused lookups follow recipe reloads. */
    static List<CompressionRecipe> compressionRecipes() {
        Level level = Minecraft.m_91087_().f_91073_;
        return level == null ? new ArrayList<>() : CompressionRecipeLookup.collect(level.m_7465_());
    }
}
