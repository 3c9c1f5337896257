// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.world.IBlockAccess;

/** The vanilla blocks this mod names, registered under "minecraft:" with their item forms. */
public class Blocks {
    public static final Block field_150350_a = register("air", new Block(Material.field_151579_a) {}, false);
    public static final Block field_150348_b = register("stone", plain(), true);
    public static final Block field_150352_o = register("gold_ore", plain(), true);
    public static final Block field_150366_p = register("iron_ore", plain(), true);
    public static final Block field_150365_q = register("coal_ore", plain(), true);
    public static final Block field_150369_x = register("lapis_ore", plain(), true);
    public static final Block field_150359_w = register("glass", plain(), true);
    public static final Block field_150340_R = register("gold_block", plain(), true);
    public static final Block field_150339_S = register("iron_block", plain(), true);
    public static final Block field_150343_Z = register("obsidian", plain(), true);
    public static final Block field_150482_ag = register("diamond_ore", plain(), true);
    public static final Block field_150484_ah = register("diamond_block", plain(), true);
    public static final Block field_150462_ai = register("crafting_table", plain(), true);
    public static final Block field_150460_al = register("furnace", plain(), true);
    public static final Block field_150450_ax = register("redstone_ore", plain(), true);
    public static final Block field_150426_aN = register("glowstone", plain(), true);
    public static final Block field_150412_bA = register("emerald_ore", plain(), true);
    /** redstone_block: gives full power to each neighbour */
    public static final Block field_150451_bX = register("redstone_block", new Block(Material.field_151576_e) {
        @Override public int func_149709_b(IBlockAccess world, int x, int y, int z, int side) { return 15; }
    }, true);
    public static final Block field_150438_bZ = register("hopper", plain(), true);
    /** wool and red_flower: the damage picks the colour or kind */
    public static final Block field_150325_L = register("wool", plain(), true);
    public static final Block field_150328_O = register("red_flower", plain(), true);

    /**
     * Every plain block here gets the same material and no other properties, whereas in Minecraft
     * glass, wool, flowers, ores, furnaces, hoppers and others have their own materials, hardness
     * and behaviour.
     */
    private static Block plain() { return new Block(Material.field_151576_e) {}; }

    private static Block register(String name, Block block, boolean withItem) {
        block.func_149663_c(name);
        Block.field_149771_c.func_148756_a(Block.field_149771_c.nextId(), name, block);
        if (withItem) {
            // Vanilla gives wool and red_flower their own ItemBlock subclasses, while here they
            // get a plain ItemBlock that is only marked as having subtypes.
            Item item = new ItemBlock(block).func_77627_a(name.equals("wool") || name.equals("red_flower"));
            Item.field_150901_e.func_148756_a(Item.field_150901_e.nextId(), name, item);
        }
        return block;
    }
}
