// Stand-in for Minecraft 1.7.10 (SRG names): the plain value tags (byte..int[]) in one class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

final class NBTValue extends NBTBase {
    final byte id;
    final Object value;

    NBTValue(int id, Object value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override public byte func_74732_a() { return id; }

    @Override public NBTBase func_74737_b() {
        if (value instanceof byte[] b) return new NBTValue(id, b.clone());
        if (value instanceof int[] a) return new NBTValue(id, a.clone());
        return new NBTValue(id, value);
    }

    @Override void write(DataOutput out) throws IOException {
        switch (id) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 7 -> { byte[] b = (byte[]) value; out.writeInt(b.length); out.write(b); }
            case 8 -> out.writeUTF((String) value);
            case 11 -> { int[] a = (int[]) value; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            default -> throw new IOException("bad tag " + id);
        }
    }

    static NBTValue readValue(byte id, DataInput in) throws IOException {
        switch (id) {
            case 1: return new NBTValue(id, in.readByte());
            case 2: return new NBTValue(id, in.readShort());
            case 3: return new NBTValue(id, in.readInt());
            case 4: return new NBTValue(id, in.readLong());
            case 5: return new NBTValue(id, in.readFloat());
            case 6: return new NBTValue(id, in.readDouble());
            // Allocates the stated length with no NBTSizeTracker accounting, unlike Minecraft.
            case 7: { byte[] b = new byte[in.readInt()]; in.readFully(b); return new NBTValue(id, b); }
            case 8: return new NBTValue(id, in.readUTF());
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new NBTValue(id, a); }
            default: throw new IOException("bad tag " + id);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof NBTValue v && v.id == id && Arrays.deepEquals(new Object[] {value}, new Object[] {v.value});
    }

    @Override public int hashCode() { return Arrays.deepHashCode(new Object[] {value}) ^ id; }

    /**
     * Numbers print without Minecraft's type suffixes (5b, 5s, 5L, 5.0f, 5.0d), and byte arrays
     * list every value where Minecraft gives only the byte count.
     */
    @Override public String toString() {
        if (value instanceof byte[] b) return Arrays.toString(b);
        if (value instanceof int[] a) return Arrays.toString(a);
        return id == 8 ? "\"" + value + "\"" : String.valueOf(value);
    }
}
