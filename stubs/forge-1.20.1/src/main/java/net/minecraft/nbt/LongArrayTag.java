// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    final long[] value;

    public LongArrayTag(long[] value) {
        this.value = value;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) out.writeLong(v);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < value.length; i++) out.append(i == 0 ? "" : ",").append(value[i]).append('L');
        return out.append(']').toString();
    }
}
