// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    ByteTag(byte value) {
        super(value, "b");
    }

    /**
     * New tag each call; the game returns a cached tag per value.
     */
    public static ByteTag m_128266_(byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(byte value) {
        return m_128266_(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(getAsNumber().byteValue());
    }
}
