// Stand-in for Flux Networks' energy API (Forge 1.20.1): only the members this mod calls.
package sonar.fluxnetworks.api.energy;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import standin.ExactDecimal;

/**
 * An exact decimal number with a non-negative whole exponent (normal form, precision, text and tag
 * layout: {@link ExactDecimal}). Besides {@code add}, {@code addEnergy}, {@code subtract} and
 * {@code multiply}, {@code extractContainer} changes the receiver.
 */
public class BigNumber extends ExactDecimal<BigNumber> {
    public BigNumber(long value) {
        super(BigDecimal.valueOf(value), BigInteger.ZERO);
    }

    public BigNumber(BigDecimal value) {
        super(value, BigInteger.ZERO);
    }

    /** Parses decimal text, optionally followed by {@code e}/{@code E} and a whole exponent of any size. */
    public BigNumber(String text) {
        super(text);
    }

    private BigNumber(BigDecimal mantissa, BigInteger exponent) {
        super(mantissa, exponent);
    }

    private BigNumber(CompoundTag tag) {
        super(tag);
    }

    @Override
    protected BigNumber create(BigDecimal mantissa, BigInteger exponent) {
        return new BigNumber(mantissa, exponent);
    }

    public static BigNumber valueOf(long value) {
        return new BigNumber(value);
    }

    /** Reads {@link #toTag}. */
    public static BigNumber fromTag(CompoundTag tag) {
        return new BigNumber(tag);
    }

    /**
     * Removes up to {@code limit} (nothing if either is not positive) and returns by how much
     * this really went down, which can differ from the request when the result is rounded.
     */
    public BigNumber extractContainer(BigNumber limit) {
        return extractUpTo(limit);
    }

    /** What {@link #extractContainer} would take: the same as {@link #quote}. */
    public BigNumber quoteContainer(BigNumber limit) {
        return quote(limit);
    }

    /** Instances of this stand-in are never shared constants, so callers may always change them. */
    public boolean isImmutable() {
        return false;
    }

    /** The exponent alone, in plain digits. */
    public String toExponentCalculationString() {
        return exponent().toString();
    }
}
