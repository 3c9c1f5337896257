// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered under their vanilla ids. */
public final class Items {
    /**
     * Air is a BlockItem of the air block in this stub, whereas vanilla registers it as an
     * AirItem, which is a plain Item subclass, so instanceof BlockItem checks on AIR give
     * different results.
     */
    public static final Item f_41852_ = block(Blocks.AIR);
    public static final Item AIR = f_41852_;
    public static final Item f_41905_ = block(Blocks.STONE);
    public static final Item f_151034_ = block(Blocks.DEEPSLATE);
    public static final Item f_41958_ = block(Blocks.GRANITE);
    public static final Item f_42064_ = block(Blocks.DIORITE);
    public static final Item f_42170_ = block(Blocks.ANDESITE);
    public static final Item f_151048_ = block(Blocks.TUFF);
    public static final Item f_42594_ = block(Blocks.COBBLESTONE);
    public static final Item f_42329_ = block(Blocks.DIRT);
    public static final Item f_41830_ = block(Blocks.SAND);
    public static final Item f_41831_ = block(Blocks.RED_SAND);
    public static final Item f_41832_ = block(Blocks.GRAVEL);
    public static final Item f_41983_ = block(Blocks.CLAY);
    public static final Item f_41856_ = block(Blocks.SANDSTONE);
    public static final Item f_42048_ = block(Blocks.NETHERRACK);
    public static final Item f_42051_ = block(Blocks.BASALT);
    public static final Item f_41999_ = block(Blocks.OBSIDIAN);
    public static final Item f_41980_ = block(Blocks.ICE);
    public static final Item f_41981_ = block(Blocks.SNOW_BLOCK);
    public static final Item f_42201_ = block(Blocks.PACKED_ICE);
    public static final Item f_42363_ = block(Blocks.BLUE_ICE);
    public static final Item f_41835_ = block(Blocks.COAL_ORE);
    public static final Item f_41834_ = block(Blocks.IRON_ORE);
    public static final Item f_150965_ = block(Blocks.COPPER_ORE);
    public static final Item f_41833_ = block(Blocks.GOLD_ORE);
    public static final Item f_41977_ = block(Blocks.REDSTONE_ORE);
    public static final Item f_42107_ = block(Blocks.EMERALD_ORE);
    public static final Item f_41853_ = block(Blocks.LAPIS_ORE);
    public static final Item f_42010_ = block(Blocks.DIAMOND_ORE);
    public static final Item f_41836_ = block(Blocks.NETHER_GOLD_ORE);
    public static final Item f_42154_ = block(Blocks.NETHER_QUARTZ_ORE);
    public static final Item f_41923_ = block(Blocks.SMOOTH_STONE);
    public static final Item f_42025_ = block(Blocks.IRON_BARS);
    public static final Item f_41960_ = block(Blocks.CRAFTING_TABLE);
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().m_41487_(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().m_41495_(BUCKET).m_41487_(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().m_41495_(BUCKET).m_41487_(1)));
    // The drops of the mobs this world knows (the mod's built-in biological loot names them by id).
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties()));
    public static final Item BEEF = register("beef", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties()));
    public static final Item POTATO = register("potato", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    /**
     * Spawn eggs are built here with both tint colours set to 0, whereas vanilla gives each egg
     * its own two colours.
     */
    public static final Item PIG_SPAWN_EGG = spawnEgg("pig_spawn_egg", EntityType.PIG);
    public static final Item COW_SPAWN_EGG = spawnEgg("cow_spawn_egg", EntityType.COW);
    public static final Item ZOMBIE_SPAWN_EGG = spawnEgg("zombie_spawn_egg", EntityType.ZOMBIE);
    public static final Item SKELETON_SPAWN_EGG = spawnEgg("skeleton_spawn_egg", EntityType.SKELETON);
    /**
     * Built without a tier, attack damage or speed, unlike vanilla, which uses the iron tier;
     * under Forge the tier decides whether the pickaxe suits blocks that need a higher tool level,
     * and this stub's PickaxeItem never checks that.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(new Item.Properties().m_41487_(1)));
    // Named by the mod's recipes.
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties()));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties()));
    /**
     * The comparator, glass items, glowstone, hopper, furnaces and storage blocks are plain Items
     * here rather than BlockItems of their blocks as in vanilla, so they carry no block.
     */
    public static final Item COMPARATOR = register("comparator", new Item(new Item.Properties()));
    public static final Item GLASS = register("glass", new Item(new Item.Properties()));
    public static final Item GLASS_PANE = register("glass_pane", new Item(new Item.Properties()));
    public static final Item TINTED_GLASS = register("tinted_glass", new Item(new Item.Properties()));
    public static final Item GLOWSTONE = register("glowstone", new Item(new Item.Properties()));
    public static final Item HOPPER = register("hopper", new Item(new Item.Properties()));
    public static final Item FURNACE = register("furnace", new Item(new Item.Properties()));
    public static final Item BLAST_FURNACE = register("blast_furnace", new Item(new Item.Properties()));
    public static final Item COPPER_BLOCK = register("copper_block", new Item(new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new Item(new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", new Item(new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item(new Item.Properties()));
    public static final Item REDSTONE_BLOCK = register("redstone_block", new Item(new Item.Properties()));
    public static final Item NETHERITE_BLOCK = register("netherite_block", new Item(new Item.Properties()));

    private Items() {}

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.m_7981_(block).m_135815_(), new BlockItem(block, new Item.Properties()));
    }

    private static Item spawnEgg(String name, EntityType<?> type) {
        return register(name, new SpawnEggItem(type, 0, 0, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", name), item);
    }
}
