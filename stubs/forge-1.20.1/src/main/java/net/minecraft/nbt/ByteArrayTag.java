// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    final byte[] value;

    public ByteArrayTag(byte[] value) {
        this.value = value;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(value.clone());
    }

    @Override
    public void m_6434_(java.io.DataOutput out) throws java.io.IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < value.length; i++) out.append(i == 0 ? "" : ",").append(value[i]).append('B');
        return out.append(']').toString();
    }
}
