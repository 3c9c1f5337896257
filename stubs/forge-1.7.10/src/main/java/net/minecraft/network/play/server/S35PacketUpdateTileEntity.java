// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.network.play.server;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.Packet;

public class S35PacketUpdateTileEntity extends Packet {
    /** xCoord, yCoord, zCoord */
    public final int field_148863_a;
    public final int field_148861_b;
    public final int field_148862_c;
    private final NBTTagCompound tag;

    public S35PacketUpdateTileEntity(int x, int y, int z, int type, NBTTagCompound tag) {
        field_148863_a = x;
        field_148861_b = y;
        field_148862_c = z;
        this.tag = tag;
    }

    /** func_148857_g: the tag */
    public NBTTagCompound func_148857_g() { return tag; }
}
