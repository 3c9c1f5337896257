// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    ShortTag(short value) {
        super(value, "s");
    }

    /**
     * Always a new tag; the game reuses cached ones for small values.
     */
    public static ShortTag m_129258_(short value) {
        return new ShortTag(value);
    }

    public static ShortTag valueOf(short value) {
        return m_129258_(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeShort(getAsNumber().shortValue());
    }
}
