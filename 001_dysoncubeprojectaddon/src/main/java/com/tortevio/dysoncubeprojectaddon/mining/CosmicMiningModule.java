/*
 * Registers the cosmic mining hub block and its four port blocks together with their tile entity
 * classes, adds their crafting recipes, and builds the server-side container for the hub GUI.
 * registerBlocks records once whether appliedenergistics2 is loaded, and both the hub's registered
 * tile class and newHubTile follow that flag. registerBlocks must therefore run before newHubTile,
 * and also before registerRecipe, which reads the block fields that registerBlocks fills in.
 * tileAt resolves the hub tile at a position for getServerGuiElement, while configure and
 * registerNetwork hand off to MiningMana and MiningPowerNetwork.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2Integration;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.registry.GameRegistry;

import java.io.File;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.oredict.ShapedOreRecipe;

public final class CosmicMiningModule {

    public static final int GUI_ID   = 3;
    public static final String NAME  = "cosmic_mining_hub";
    public static final String BLOCK_NAME = "dysoncubeproject_addon.cosmic_mining_hub";

    private static final String ENERGY_PORT = "laser_energy_input_port";
    private static final String ITEM_PORT   = "mining_item_output_port";
    private static final String FLUID_PORT  = "mining_fluid_output_port";
    private static final String MANA_PORT   = "mana_output_port";

    /**
     * These fields stay null until registerBlocks runs, so calling registerRecipe earlier would
     * build recipes around null blocks.
     */
    private static Block hub;
    private static Block energyPort;
    private static Block itemPort;
    private static Block fluidPort;
    private static Block manaPort;
    /**
     * Read by newHubTile, so the hub tile it creates belongs to the same class family that was
     * registered for the hub block.
     */
    private static boolean ae2;

    private CosmicMiningModule() {}

    public static void registerBlocks() {
        ae2 = Loader.isModLoaded("appliedenergistics2");
        // The tile class chosen here must match what newHubTile constructs; change both together.
        hub = register(new CosmicMiningHubBlock(), NAME,
                ae2 ? AE2Integration.miningTileClass() : CosmicMiningHubTile.class);
        energyPort = register(new MiningPortBlock(ENERGY_PORT, LaserEnergyInputPort::new),
                ENERGY_PORT, LaserEnergyInputPort.class);
        itemPort = register(new MiningPortBlock(ITEM_PORT, MiningItemOutputPort::new),
                ITEM_PORT, MiningItemOutputPort.class);
        fluidPort = register(new MiningPortBlock(FLUID_PORT, MiningFluidOutputPort::new),
                FLUID_PORT, MiningFluidOutputPort.class);
        // Unlike the other three ports, the mana port block also receives
        // "bignumber_energy_output_port" as an extra constructor argument.
        manaPort = register(new MiningPortBlock(MANA_PORT,
                        "bignumber_energy_output_port", ManaOutputPort::new),
                MANA_PORT, ManaOutputPort.class);
    }

    static CosmicMiningHubTile newHubTile() {
        return ae2 ? AE2Integration.newMiningTile() : new CosmicMiningHubTile();
    }

    public static void configure(File dir) {
        MiningMana.configure(dir);
    }

    /**
     * The tile id is the given name prefixed with "dysoncubeproject_addon:", for example
     * "dysoncubeproject_addon:cosmic_mining_hub", so renaming a port also changes its tile id.
     */
    private static Block register(Block block, String name,
                                  Class<? extends TileEntity> tile) {
        GameRegistry.registerBlock(block, name);
        GameRegistry.registerTileEntity(tile, "dysoncubeproject_addon:" + name);
        return block;
    }

    public static void registerRecipe() {
        // The hub recipe uses plain vanilla items with GameRegistry.addRecipe, while the port
        // recipes below use ShapedOreRecipe so they can take ore dictionary names.
        GameRegistry.addRecipe(new ItemStack(hub),
                "BNB", "GSG", "BDB",
                'B', Blocks.field_150484_ah,
                'N', Items.field_151156_bN,
                'G', Items.field_151061_bv,
                'S', Blocks.field_150340_R,
                'D', Blocks.field_150451_bX);
        Item netherite = GameRegistry.findItem("etfuturum", "netherite_ingot");
        // Without the etfuturum item, the core ingredient falls back to the ore dictionary name
        // "ingotNetherite", which ShapedOreRecipe accepts in place of an item.
        Object core = netherite == null ? "ingotNetherite" : netherite;
        Block tintedGlass = GameRegistry.findBlock("etfuturum", "tinted_glass");
        // The same fallback applies to glass: the vanilla block is used when etfuturum's tinted
        // glass is absent.
        Object glass = tintedGlass == null ? Blocks.field_150359_w : tintedGlass;
        GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(energyPort),
                "RGR", "CNC", "RGR",
                'R', Blocks.field_150451_bX, 'G', glass, 'C', Items.field_151132_bS, 'N', core));
        GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(itemPort),
                "IHI", "CNC", "IRI",
                'I', "ingotIron", 'H', Blocks.field_150438_bZ, 'C', Items.field_151132_bS,
                'N', core, 'R', Blocks.field_150451_bX));
        GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(fluidPort),
                "IBI", "CNC", "IGI",
                'I', "ingotIron", 'B', Items.field_151133_ar, 'C', Items.field_151132_bS,
                'N', core, 'G', Blocks.field_150359_w));
        GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(manaPort),
                "GPG", "EME", "GPG",
                'G', Blocks.field_150426_aN, 'P', Items.field_151079_bi,
                'E', Items.field_151166_bC, 'M', core));
    }

    /**
     * Returns null when world is null, when func_72899_e rejects the position, or when the tile
     * there is not a CosmicMiningHubTile.
     */
    static CosmicMiningHubTile tileAt(World world, int x, int y, int z) {
        if (world == null || !world.func_72899_e(x, y, z)) {
            return null;
        }
        TileEntity tile = world.func_147438_o(x, y, z);
        return tile instanceof CosmicMiningHubTile ? (CosmicMiningHubTile) tile : null;
    }

    /**
     * Returns null when no hub is found or canUse rejects the player; otherwise it returns a
     * container over the hub and the player's field_71071_by.
     */
    public static Object getServerGuiElement(EntityPlayer player, World world,
                                             int x, int y, int z) {
        CosmicMiningHubTile tile = tileAt(world, x, y, z);
        if (tile == null || !tile.canUse(player)) {
            return null;
        }
        return new CosmicMiningContainer(tile, player.field_71071_by);
    }

    public static void registerNetwork() {
        MiningPowerNetwork.register();
    }
}
