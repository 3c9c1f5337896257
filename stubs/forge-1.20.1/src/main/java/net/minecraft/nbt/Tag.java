// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value; its id tells its kind. */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    default byte m_7060_() {
        return getId();
    }

    /** A deep copy (immutable kinds may return themselves). */
    Tag m_6426_();

    default Tag copy() {
        return m_6426_();
    }

    /** Writes the payload (without id or name) in the binary NBT format. */
    void m_6434_(DataOutput out) throws IOException;

    default void write(DataOutput out) throws IOException {
        m_6434_(out);
    }

    /** The SNBT text of this tag. */
    default String m_7916_() {
        return toString();
    }

    default String getAsString() {
        return m_7916_();
    }
}
