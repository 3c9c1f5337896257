// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.init;

import net.minecraft.item.Item;

/** The vanilla items this mod names, registered under "minecraft:". */
public class Items {
    public static final Item field_151045_i = register("diamond");
    public static final Item field_151042_j = register("iron_ingot");
    public static final Item field_151043_k = register("gold_ingot");
    public static final Item field_151133_ar = register("bucket");
    public static final Item field_151131_as = register("water_bucket");
    public static final Item field_151137_ax = register("redstone");
    public static final Item field_151121_aF = register("paper");
    public static final Item field_151122_aG = register("book");
    public static final Item field_151079_bi = register("ender_pearl");
    public static final Item field_151061_bv = register("ender_eye");
    /**
     * Minecraft makes the spawn egg and the dye their own Item subclasses, which place mobs and
     * dye things, while here each is a plain Item marked only as having subtypes.
     */
    public static final Item field_151063_bx = register("spawn_egg", new Item().func_77627_a(true));
    public static final Item field_151166_bC = register("emerald");
    public static final Item field_151156_bN = register("nether_star");
    public static final Item field_151132_bS = register("comparator");
    public static final Item field_151032_g = register("arrow");
    public static final Item field_151055_y = register("stick");
    public static final Item field_151007_F = register("string");
    public static final Item field_151008_G = register("feather");
    public static final Item field_151016_H = register("gunpowder");
    public static final Item field_151147_al = register("porkchop");
    public static final Item field_151116_aA = register("leather");
    public static final Item field_151126_ay = register("snowball");
    public static final Item field_151123_aH = register("slime_ball");
    public static final Item field_151100_aR = register("dye", new Item().func_77627_a(true));
    public static final Item field_151103_aS = register("bone");
    public static final Item field_151102_aT = register("sugar");
    public static final Item field_151082_bd = register("beef");
    public static final Item field_151076_bf = register("chicken");
    public static final Item field_151078_bh = register("rotten_flesh");
    public static final Item field_151072_bj = register("blaze_rod");
    public static final Item field_151073_bk = register("ghast_tear");
    public static final Item field_151074_bl = register("gold_nugget");
    public static final Item field_151069_bo = register("glass_bottle");
    public static final Item field_151070_bp = register("spider_eye");
    public static final Item field_151064_bs = register("magma_cream");
    public static final Item field_151114_aO = register("glowstone_dust");
    public static final Item field_151172_bF = register("carrot");
    public static final Item field_151174_bG = register("potato");

    /**
     * No stack limit or behaviour is set on these plain items, while Minecraft gives some their
     * own, for example a bucket stacking to 16 and a water bucket to 1.
     */
    private static Item register(String name) { return register(name, new Item()); }

    private static Item register(String name, Item item) {
        item.func_77655_b(name);
        Item.field_150901_e.func_148756_a(Item.field_150901_e.nextId(), name, item);
        return item;
    }
}
