// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.world.World;

public class Entity {
    /** worldObj */
    public World field_70170_p;
    /** posX, posY, posZ */
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    /** ticksExisted */
    public int field_70173_aa;
    /** entityUniqueID */
    protected UUID field_96093_i = UUID.randomUUID();
    private boolean sneaking;

    public Entity(World world) { field_70170_p = world; }

    /** getUniqueID */
    public UUID func_110124_au() { return field_96093_i; }
    /** setPosition */
    public void func_70107_b(double x, double y, double z) {
        // Minecraft's setPosition also moves the bounding box, while this stub only stores the
        // three coordinates.
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
    }
    /** getDistanceSq */
    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x, dy = field_70163_u - y, dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }
    /** isSneaking */
    public boolean func_70093_af() { return sneaking; }
    /** setSneaking */
    public void func_70095_a(boolean sneaking) { this.sneaking = sneaking; }
}
