// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world;

public class WorldProvider {
    /** dimensionId */
    public int field_76574_g;

    public WorldProvider(int dimension) { field_76574_g = dimension; }
}
