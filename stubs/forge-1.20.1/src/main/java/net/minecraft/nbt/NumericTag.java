// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

/** A number tag. */
public abstract class NumericTag implements Tag {
    public abstract long getAsLong();

    public abstract double m_7061_();

    public abstract Number m_8103_();

    public long m_7046_() {
        return getAsLong();
    }

    public byte m_7063_() {
        return (byte) getAsLong();
    }

    public float m_7057_() {
        return (float) m_7061_();
    }

    public double getAsDouble() {
        return m_7061_();
    }

    public Number getAsNumber() {
        return m_8103_();
    }
}
