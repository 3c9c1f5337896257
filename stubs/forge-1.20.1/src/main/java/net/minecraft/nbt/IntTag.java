// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    IntTag(int value) {
        super(value, "");
    }

    /**
     * New tag each call; the game caches tags for small values.
     */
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
        out.writeInt(getAsNumber().intValue());
    }
}
