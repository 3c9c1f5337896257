// Stand-in for Flux Networks' energy API (Forge 1.20.1): only the members this mod calls.
package sonar.fluxnetworks.api.energy;

import java.math.BigInteger;

/** A whole number that is never negative. */
public class AbsoluteInteger implements Comparable<AbsoluteInteger> {
    private final BigInteger value;

    private AbsoluteInteger(BigInteger value) {
        this.value = value;
    }

    /** Parses plain decimal digits; throws NumberFormatException for anything else. */
    public static AbsoluteInteger parse(String text) {
        if (text == null || !text.matches("\\d+")) throw new NumberFormatException("not a whole number: " + text);
        return new AbsoluteInteger(new BigInteger(text));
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
