// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    IntTag(int value) {
        this.value = value;
    }

    public static IntTag m_128679_(int value) {
        return new IntTag(value);
    }

    public static IntTag valueOf(int value) {
        return m_128679_(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public long getAsLong() {
        return (long) value;
    }

    @Override
    public double m_7061_() {
        return value;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntTag tag && tag.value == value;
    }

    @Override
    public int hashCode() {
        return int.class.hashCode() ^ Double.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
