// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The end marker; also what a list of no elements reports as its element type. */
public final class EndTag implements Tag {
    public static final EndTag f_128534_ = new EndTag();
    public static final EndTag INSTANCE = f_128534_;

    private EndTag() {}

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public EndTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
