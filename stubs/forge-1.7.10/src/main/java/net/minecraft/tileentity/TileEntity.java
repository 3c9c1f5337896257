// Stand-in for Minecraft 1.7.10 (SRG names) with the Forge tile hooks: only the members this mod calls.
package net.minecraft.tileentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.world.World;

/** A tile entity; the world it sits in calls {@link #func_145845_h()} once per World.func_72939_s (updateEntities). */
public class TileEntity {
    private static final Map<String, Class<? extends TileEntity>> BY_NAME = new HashMap<>();
    private static final Map<Class<? extends TileEntity>, String> NAMES = new HashMap<>();

    /** worldObj */
    protected World field_145850_b;
    /** xCoord, yCoord, zCoord */
    public int field_145851_c;
    public int field_145848_d;
    public int field_145849_e;
    /** tileEntityInvalid */
    protected boolean field_145846_f;

    /** addMapping: the save id of a tile class */
    public static void func_145826_a(Class<? extends TileEntity> type, String name) {
        if (BY_NAME.containsKey(name)) throw new IllegalArgumentException("Duplicate id: " + name);
        BY_NAME.put(name, type);
        NAMES.put(type, name);
    }

    /** getWorldObj */
    public World func_145831_w() { return field_145850_b; }
    /** setWorldObj */
    public void func_145834_a(World world) { field_145850_b = world; }

    /** readFromNBT */
    public void func_145839_a(NBTTagCompound tag) {
        field_145851_c = tag.func_74762_e("x");
        field_145848_d = tag.func_74762_e("y");
        field_145849_e = tag.func_74762_e("z");
    }

    /** writeToNBT: the id of the class (an unregistered class fails) and the position */
    public void func_145841_b(NBTTagCompound tag) {
        String id = NAMES.get(getClass());
        if (id == null) throw new IllegalStateException(getClass() + " is missing a mapping");
        tag.func_74778_a("id", id);
        tag.func_74768_a("x", field_145851_c);
        tag.func_74768_a("y", field_145848_d);
        tag.func_74768_a("z", field_145849_e);
    }

    /** updateEntity: once per world tick */
    public void func_145845_h() {}
    /** Forge: canUpdate */
    public boolean canUpdate() { return true; }

    /** markDirty */
    public void func_70296_d() {
        if (field_145850_b != null) field_145850_b.func_147476_b(field_145851_c, field_145848_d, field_145849_e, this);
    }

    /** getDistanceFrom: squared distance from the block centre */
    public double func_145835_a(double x, double y, double z) {
        double dx = field_145851_c + 0.5D - x, dy = field_145848_d + 0.5D - y, dz = field_145849_e + 0.5D - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getBlockType */
    public Block func_145838_q() {
        return field_145850_b == null ? null : field_145850_b.func_147439_a(field_145851_c, field_145848_d, field_145849_e);
    }
    /** getBlockMetadata */
    public int func_145832_p() {
        return field_145850_b == null ? 0 : field_145850_b.func_72805_g(field_145851_c, field_145848_d, field_145849_e);
    }

    /** isInvalid */
    public boolean func_145837_r() { return field_145846_f; }
    /** invalidate */
    public void func_145843_s() { field_145846_f = true; }
    /** validate */
    public void func_145829_t() { field_145846_f = false; }

    /** Forge: onChunkUnload */
    public void onChunkUnload() {}

    /** getDescriptionPacket */
    public Packet func_145844_m() { return null; }
    /** Forge: onDataPacket */
    public void onDataPacket(NetworkManager net, S35PacketUpdateTileEntity packet) {}
}
