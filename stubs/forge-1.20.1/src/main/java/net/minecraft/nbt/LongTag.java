// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    LongTag(long value) {
        super(value, "L");
    }

    /**
     * New tag each call; the game caches tags for small values.
     */
    public static LongTag m_128882_(long value) {
        return new LongTag(value);
    }

    public static LongTag valueOf(long value) {
        return m_128882_(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeLong(getAsLong());
    }
}
