// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.block.material;

public class Material {
    /** air */
    public static final Material field_151579_a = new Material();
    /** rock */
    public static final Material field_151576_e = new Material();
    /** iron */
    public static final Material field_151573_f = new Material();
}
