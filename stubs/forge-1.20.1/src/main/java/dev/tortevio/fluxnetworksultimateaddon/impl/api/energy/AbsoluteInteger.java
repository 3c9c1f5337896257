// Stand-in for the Flux Networks Ultimate addon's big-number energy API (Forge 1.20.1): only the members this mod calls.
package dev.tortevio.fluxnetworksultimateaddon.impl.api.energy;

import java.math.BigInteger;

/** A whole number that is never negative. */
public class AbsoluteInteger implements Comparable<AbsoluteInteger> {
    private BigInteger value;

    /** Zero. */
    public AbsoluteInteger() {
        this(BigInteger.ZERO);
    }

    private AbsoluteInteger(BigInteger value) {
        this.value = value;
    }

    /** Parses plain decimal digits; throws NumberFormatException for anything else. */
    public static AbsoluteInteger parse(String text) {
        if (text == null || !text.matches("\\d+")) throw new NumberFormatException("not a whole number: " + text);
        return new AbsoluteInteger(new BigInteger(text));
    }

    /** An independent copy. */
    public AbsoluteInteger copy() {
        return new AbsoluteInteger(value);
    }

    /** Adds {@code other} to this and returns this. */
    public AbsoluteInteger add(AbsoluteInteger other) {
        value = value.add(other.value);
        return this;
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    /** The exact decimal digits. */
    public String toCalculationString() {
        return value.toString();
    }

    @Override
    public int compareTo(AbsoluteInteger other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AbsoluteInteger a && a.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
