/*
 * NEI configuration entry point: loadConfig always registers the compression handler, and
 * registers the storage cell handler and the pattern encoding fill only when the
 * appliedenergistics2 mod is loaded.
 */
package com.tortevio.dysoncubeprojectaddon.integration.nei;

import codechicken.nei.api.API;
import codechicken.nei.api.IConfigureNEI;

import com.tortevio.dysoncubeprojectaddon.BuildInfo;
import cpw.mods.fml.common.Loader;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

public final class NEIDysonAddonConfig implements IConfigureNEI {
    @Override
    public void loadConfig() {
        register(new DysonNEIRecipeHandler.Compression());
        if (Loader.isModLoaded("appliedenergistics2")) {
            register(new DysonNEIRecipeHandler.StorageCells());
            DysonNEIPatternFill.register();
        }
    }

    /**
     * Each handler serves both recipe and usage lookups and gets an ItemStack of
     * Blocks.field_150462_ai as its catalyst.
     */
    private static void register(DysonNEIRecipeHandler handler) {
        API.registerRecipeHandler(handler);
        API.registerUsageHandler(handler);
        API.addRecipeCatalyst(new ItemStack(Blocks.field_150462_ai), handler);
    }

    @Override
    public String getName() {
        return "Dyson Cube Project Addon";
    }

    @Override
    public String getVersion() {
        return BuildInfo.VERSION;
    }
}
