// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.nbt.NBTTagCompound;

/** Data saved with a world under a name; subclasses need a (String) constructor to be loaded back. */
public abstract class WorldSavedData {
    /** mapName */
    public final String field_76190_i;
    private boolean dirty;

    public WorldSavedData(String name) { field_76190_i = name; }

    /** readFromNBT */
    public abstract void func_76184_a(NBTTagCompound tag);
    /** writeToNBT */
    public abstract void func_76187_b(NBTTagCompound tag);

    /** markDirty */
    public void func_76185_a() { dirty = true; }
    /** setDirty */
    public void func_76186_a(boolean dirty) { this.dirty = dirty; }
    /** isDirty */
    public boolean func_76188_b() { return dirty; }
}
