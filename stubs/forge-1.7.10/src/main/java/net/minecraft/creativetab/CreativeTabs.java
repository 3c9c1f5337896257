// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.creativetab;

public class CreativeTabs {
    /** tabRedstone */
    public static final CreativeTabs field_78028_d = new CreativeTabs("redstone");
    /** tabMisc */
    public static final CreativeTabs field_78026_f = new CreativeTabs("misc");

    public CreativeTabs(String label) {}
}
