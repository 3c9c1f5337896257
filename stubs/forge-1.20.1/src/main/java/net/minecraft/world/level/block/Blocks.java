// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the mod's items and worlds need (air, stones, ores, ices...). */
public final class Blocks {
    /**
     * Every block after air is a plain Block with default properties, unlike the game, where
     * blocks such as basalt, iron bars and the crafting table are their own subclasses with state
     * properties or behaviour; here none of their states has properties and using the crafting
     * table does nothing.
     */
    public static final Block AIR = register("air", BlockBehaviour.Properties.m_284310_().air());
    public static final Block STONE = register("stone");
    public static final Block DEEPSLATE = register("deepslate");
    public static final Block GRANITE = register("granite");
    public static final Block DIORITE = register("diorite");
    public static final Block ANDESITE = register("andesite");
    public static final Block TUFF = register("tuff");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block DIRT = register("dirt");
    public static final Block SAND = register("sand");
    public static final Block RED_SAND = register("red_sand");
    public static final Block GRAVEL = register("gravel");
    public static final Block CLAY = register("clay");
    public static final Block SANDSTONE = register("sandstone");
    public static final Block NETHERRACK = register("netherrack");
    public static final Block BASALT = register("basalt");
    public static final Block OBSIDIAN = register("obsidian");
    public static final Block ICE = register("ice");
    public static final Block PACKED_ICE = register("packed_ice");
    public static final Block BLUE_ICE = register("blue_ice");
    public static final Block SNOW_BLOCK = register("snow_block");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block COPPER_ORE = register("copper_ore");
    public static final Block GOLD_ORE = register("gold_ore");
    public static final Block REDSTONE_ORE = register("redstone_ore");
    public static final Block EMERALD_ORE = register("emerald_ore");
    public static final Block LAPIS_ORE = register("lapis_ore");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore");
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore");
    public static final Block SMOOTH_STONE = register("smooth_stone");
    public static final Block IRON_BARS = register("iron_bars");
    public static final Block CRAFTING_TABLE = register("crafting_table");

    private Blocks() {}

    private static Block register(String name) {
        return register(name, BlockBehaviour.Properties.m_284310_());
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation("minecraft", name), new Block(properties));
    }
}
