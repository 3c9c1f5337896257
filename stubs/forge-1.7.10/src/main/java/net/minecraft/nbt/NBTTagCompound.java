// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound extends NBTBase {
    /**
     * Keys iterate in insertion order, so writes and toString follow it; Minecraft keeps a HashMap
     * with no such order.
     */
    final Map<String, NBTBase> tags = new LinkedHashMap<>();

    @Override public byte func_74732_a() { return 10; }

    @Override public NBTBase func_74737_b() {
        NBTTagCompound copy = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) copy.tags.put(e.getKey(), e.getValue().func_74737_b());
        return copy;
    }

    /** func_150296_c: the keys. */
    public Set func_150296_c() { return tags.keySet(); }

    /** hasNoTags */
    public boolean func_82582_d() { return tags.isEmpty(); }

    /** setTag */
    public void func_74782_a(String key, NBTBase value) { tags.put(key, value); }
    /** getTag */
    public NBTBase func_74781_a(String key) { return tags.get(key); }
    /** hasKey */
    public boolean func_74764_b(String key) { return tags.containsKey(key); }
    /** getTagId: 0 when absent. */
    public byte func_150299_b(String key) { NBTBase t = tags.get(key); return t == null ? 0 : t.func_74732_a(); }
    /** hasKey with type; 99 matches any number. */
    public boolean func_150297_b(String key, int type) {
        byte id = func_150299_b(key);
        return id == type || (type == 99 && id >= 1 && id <= 6);
    }
    /** removeTag */
    public void func_82580_o(String key) { tags.remove(key); }

    public void func_74774_a(String key, byte v) { tags.put(key, new NBTValue(1, v)); }
    public void func_74777_a(String key, short v) { tags.put(key, new NBTValue(2, v)); }
    public void func_74768_a(String key, int v) { tags.put(key, new NBTValue(3, v)); }
    public void func_74772_a(String key, long v) { tags.put(key, new NBTValue(4, v)); }
    public void func_74776_a(String key, float v) { tags.put(key, new NBTValue(5, v)); }
    public void func_74780_a(String key, double v) { tags.put(key, new NBTValue(6, v)); }
    public void func_74773_a(String key, byte[] v) { tags.put(key, new NBTValue(7, v)); }
    public void func_74778_a(String key, String v) { tags.put(key, new NBTValue(8, v)); }
    public void func_74757_a(String key, boolean v) { func_74774_a(key, (byte) (v ? 1 : 0)); }

    private Number number(String key) {
        return tags.get(key) instanceof NBTValue v && v.value instanceof Number n ? n : 0;
    }

    public byte func_74771_c(String key) { return number(key).byteValue(); }
    public short func_74765_d(String key) { return number(key).shortValue(); }
    public int func_74762_e(String key) { return number(key).intValue(); }
    public long func_74763_f(String key) { return number(key).longValue(); }
    public float func_74760_g(String key) { return number(key).floatValue(); }
    public double func_74769_h(String key) { return number(key).doubleValue(); }
    public boolean func_74767_n(String key) { return func_74771_c(key) != 0; }

    /** getString: "" when absent. */
    public String func_74779_i(String key) {
        return tags.get(key) instanceof NBTValue v && v.id == 8 ? (String) v.value : "";
    }
    public byte[] func_74770_j(String key) {
        return tags.get(key) instanceof NBTValue v && v.id == 7 ? (byte[]) v.value : new byte[0];
    }
    /** getCompoundTag: a new empty compound when absent (not stored). */
    public NBTTagCompound func_74775_l(String key) {
        return tags.get(key) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }
    /** getTagList of the given element type: a new empty list when absent or of another type. */
    public NBTTagList func_150295_c(String key, int type) {
        if (tags.get(key) instanceof NBTTagList l && (l.func_74745_c() == 0 || l.func_150303_d() == type)) return l;
        return new NBTTagList();
    }

    @Override void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) {
            out.writeByte(e.getValue().func_74732_a());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    /**
     * Reads with no depth limit or size accounting; Minecraft's reader throws on nesting deeper
     * than 512 and counts bytes against an NBTSizeTracker.
     */
    static NBTTagCompound readCompound(DataInput in) throws IOException {
        NBTTagCompound c = new NBTTagCompound();
        byte id;
        while ((id = in.readByte()) != 0) {
            String key = in.readUTF();
            c.tags.put(key, NBTBase.read(id, in));
        }
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof NBTTagCompound c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints the map's key=value form, where Minecraft writes {key:value,...}.
     */
    @Override public String toString() { return tags.toString(); }
}
