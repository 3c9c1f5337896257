// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A tag: compound (10), list (9) or a plain value (see NBTValue). */
public abstract class NBTBase {
    /** getId: the tag type id (1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[]). */
    public abstract byte func_74732_a();

    /** copy */
    public abstract NBTBase func_74737_b();

    abstract void write(DataOutput out) throws IOException;

    static NBTBase read(byte id, DataInput in) throws IOException {
        switch (id) {
            case 9: return NBTTagList.readList(in);
            case 10: return NBTTagCompound.readCompound(in);
            default: return NBTValue.readValue(id, in);
        }
    }
}
