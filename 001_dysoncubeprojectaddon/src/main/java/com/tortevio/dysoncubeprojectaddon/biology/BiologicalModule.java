package com.tortevio.dysoncubeprojectaddon.biology;

import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.registry.GameRegistry;

import java.nio.file.Path;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * Registers the three biological machines (catch hub, processing hub, joint controller), their
 * recipes and the server side of GUI 2. registerBlocks must run before registerRecipes, because
 * the recipes build their output stacks from the block fields it fills.
 */
public final class BiologicalModule {

    private static final String CATCH_HUB = "biological_catch_hub";
    private static final String PROCESSING_HUB = "biological_processing_hub";
    private static final String JOINT_CONTROLLER = "biological_joint_controller";

    private static Block catchHub;
    private static Block processingHub;
    private static Block jointController;

    /**
     * The mod's config directory, recorded in pre-init. No biology file is read from it: the loot
     * matrices are built in (see BiologicalLootMatrix).
     */
    private static Path configDirectory;

    private BiologicalModule() {
    }

    public static void setConfigDirectory(Path directory) {
        configDirectory = directory;
    }

    public static void registerBlocks() {
        catchHub = register(new BiologicalBlock(CATCH_HUB, BiologicalCatchHubTile::new),
                CATCH_HUB, BiologicalCatchHubTile.class);
        processingHub = register(new BiologicalBlock(PROCESSING_HUB, BiologicalProcessingHubTile::new),
                PROCESSING_HUB, BiologicalProcessingHubTile.class);
        jointController = register(new BiologicalBlock(JOINT_CONTROLLER, BiologicalJointControllerTile::new),
                JOINT_CONTROLLER, BiologicalJointControllerTile.class);
    }

    private static Block register(Block block, String name, Class<? extends TileEntity> tile) {
        // The tile id is the name with the "dysoncubeproject_addon:" prefix. Saved worlds store
        // that id for each tile, so renaming a block loses its existing tiles.
        GameRegistry.registerBlock(block, name);
        GameRegistry.registerTileEntity(tile, "dysoncubeproject_addon:" + name);
        return block;
    }

    /**
     * Vanilla ingredients only. The catch hub lures with ender eyes and emeralds, the processing
     * hub is built around furnaces and a hopper, and the joint controller links the two through
     * comparators and a nether star.
     */
    public static void registerRecipes() {
        GameRegistry.addRecipe(new ItemStack(catchHub),
                "IPI", "EDE", "IRI",
                'I', Blocks.field_150339_S,
                'P', Items.field_151061_bv,
                'E', Items.field_151166_bC,
                'D', Blocks.field_150484_ah,
                'R', Blocks.field_150451_bX);
        GameRegistry.addRecipe(new ItemStack(processingHub),
                "IHI", "FDF", "IRI",
                'I', Blocks.field_150339_S,
                'H', Blocks.field_150438_bZ,
                'F', Blocks.field_150460_al,
                'D', Blocks.field_150484_ah,
                'R', Blocks.field_150451_bX);
        GameRegistry.addRecipe(new ItemStack(jointController),
                "GCG", "PNP", "GCG",
                'G', Blocks.field_150340_R,
                'C', Items.field_151132_bS,
                'P', Items.field_151079_bi,
                'N', Items.field_151156_bN);
    }

    /**
     * A null result opens no container: either no hub is there or canUse rejects the player
     * (owner or teammate, in reach).
     */
    public static Object getServerGuiElement(EntityPlayer player, World world, int x, int y, int z) {
        BiologicalHubTile tile = tileAt(world, x, y, z);
        return tile != null && tile.canUse(player) ? new BiologicalContainer(tile, player.field_71071_by) : null;
    }

    /**
     * Builds the loot matrices when the server starts, once every item is registered. Each server
     * start builds them anew.
     */
    public static void serverStarting(FMLServerStartingEvent event) {
        BiologicalLootMatrix.reload();
    }

    /**
     * Null for a null world, a position that isn't loaded, or any other kind of tile, so a lookup
     * never loads a chunk and callers need no cast.
     */
    static BiologicalHubTile tileAt(World world, int x, int y, int z) {
        if (world == null || !world.func_72899_e(x, y, z)) {
            return null;
        }
        TileEntity tile = world.func_147438_o(x, y, z);
        return tile instanceof BiologicalHubTile ? (BiologicalHubTile) tile : null;
    }
}
