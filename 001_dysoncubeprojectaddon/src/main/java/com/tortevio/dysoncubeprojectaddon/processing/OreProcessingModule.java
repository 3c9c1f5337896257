/*
 * Registers the ore processing hub block, its tile entity and its crafting recipe, and builds
 * tiles and server-side GUI containers for it. registerBlocks must run first. It sets up the
 * network channel, creates the block, and records whether the integration mod is loaded. Both the
 * registered tile class and newTile depend on that flag, so a tile made before registration takes
 * the plain branch. registerRecipe reads the hub block and so must follow registerBlocks, and
 * getServerGuiElement wraps the hub tile found at a position in a container for the player.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2Integration;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public final class OreProcessingModule {

    public static final int GUI_ID = 1;

    static final String NAME = "ore_processing_hub";
    static final String BLOCK_NAME = "dysoncubeproject_addon.ore_processing_hub";

    private static Block hub;
    /**
     * Set once in registerBlocks and never changed afterwards; false until then.
     */
    private static boolean ae2;

    private OreProcessingModule() {
    }

    public static void registerBlocks() {
        OreProcessingNetwork.register();
        hub = new OreProcessingHubBlock();
        GameRegistry.registerBlock(hub, NAME);
        ae2 = Loader.isModLoaded("appliedenergistics2");
        // The class registered here must be the same type newTile builds, so saved tiles load back
        // as the class that was created.
        GameRegistry.registerTileEntity(
                ae2 ? AE2Integration.processingTileClass() : OreProcessingHubTile.class,
                "dysoncubeproject_addon:ore_processing_hub");
    }

    static OreProcessingHubTile newTile() {
        return ae2 ? AE2Integration.newProcessingTile() : new OreProcessingHubTile();
    }

    public static void registerRecipe() {
        // A null block means either that the mod is absent or that findBlock found nothing, and
        // both cases fall back to the default ingredient.
        final Block improvedFurnace = Loader.isModLoaded("etfuturum")
                ? GameRegistry.findBlock("etfuturum", "blast_furnace") : null;
        final Block itemOutputPort = GameRegistry.findBlock("dysoncubeproject_addon", "mining_item_output_port");
        GameRegistry.addRecipe(new ItemStack(hub),
                "DBD", "WPW", "DRD",
                'D', Blocks.field_150484_ah,
                'B', improvedFurnace == null ? Blocks.field_150460_al : improvedFurnace,
                'W', Items.field_151131_as,
                'P', itemOutputPort == null ? Blocks.field_150438_bZ : itemOutputPort,
                'R', Blocks.field_150451_bX);
    }

    /**
     * Returns null when the position check fails or the tile there is not a hub; instanceof also
     * rejects a null tile.
     */
    static OreProcessingHubTile tileAt(World w, int x, int y, int z) {
        if (!w.func_72899_e(x, y, z)) return null;
        TileEntity tile = w.func_147438_o(x, y, z);
        return tile instanceof OreProcessingHubTile ? (OreProcessingHubTile) tile : null;
    }

    public static Object getServerGuiElement(EntityPlayer player, World w, int x, int y, int z) {
        OreProcessingHubTile tile = tileAt(w, x, y, z);
        // Returns null when there is no hub or when the tile's check refuses the player, so no
        // container is opened.
        return tile != null && tile.func_70300_a(player)
                ? new OreProcessingContainer(tile, player.field_71071_by) : null;
    }
}
