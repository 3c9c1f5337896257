// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    DoubleTag(double value) {
        super(value, "d");
    }

    /**
     * This stub always makes a new tag, while Minecraft's valueOf returns one shared tag for 0.0.
     */
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    public static DoubleTag valueOf(double value) {
        return m_128500_(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeDouble(getAsDouble());
    }
}
