// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    final List<NBTBase> tags = new ArrayList<>();
    private byte type;

    @Override public byte func_74732_a() { return 9; }

    @Override public NBTBase func_74737_b() {
        NBTTagList copy = new NBTTagList();
        copy.type = type;
        for (NBTBase t : tags) copy.tags.add(t.func_74737_b());
        return copy;
    }

    /** appendTag: elements of another type than the first are dropped. */
    public void func_74742_a(NBTBase tag) {
        if (tags.isEmpty()) type = tag.func_74732_a();
        else if (tag.func_74732_a() != type) return;
        tags.add(tag);
    }

    /** tagCount */
    public int func_74745_c() { return tags.size(); }
    /** getTagType of the elements */
    public int func_150303_d() { return type; }
    /** getCompoundTagAt: an empty compound when out of range or not a compound. */
    public NBTTagCompound func_150305_b(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    @Override void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(tags.size());
        for (NBTBase t : tags) t.write(out);
    }

    static NBTTagList readList(DataInput in) throws IOException {
        NBTTagList l = new NBTTagList();
        l.type = in.readByte();
        int n = in.readInt();
        for (int i = 0; i < n; i++) l.tags.add(NBTBase.read(l.type, in));
        return l;
    }

    @Override public boolean equals(Object o) { return o instanceof NBTTagList l && l.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return tags.toString(); }
}
