// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

/** A number tag; each kind writes its own payload and says its own id. */
public abstract class NumericTag implements Tag {
    private final Number value;
    /** What follows the number in the SNBT text ("b", "L", ...; nothing for an int). */
    private final String suffix;

    NumericTag(Number value, String suffix) {
        this.value = value;
        this.suffix = suffix;
    }

    public long getAsLong() {
        return value.longValue();
    }

    public double m_7061_() {
        return value.doubleValue();
    }

    public Number m_8103_() {
        return value;
    }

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

    /** Same kind and same number (compared as the primitive is: 0.0 equals -0.0, NaN equals nothing). */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && ((NumericTag) other).getAsLong() == getAsLong() && ((NumericTag) other).m_7061_() == m_7061_();
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value + suffix;
    }
}
