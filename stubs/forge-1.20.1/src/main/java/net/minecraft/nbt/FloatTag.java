// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    FloatTag(float value) {
        super(value, "f");
    }

    /**
     * This stub always makes a new tag, while Minecraft's valueOf returns one shared tag for 0.0f.
     */
    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    public static FloatTag valueOf(float value) {
        return m_128566_(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeFloat(getAsNumber().floatValue());
    }
}
