// Stand-in for the Flux Networks Ultimate addon's big-number energy API (Forge 1.20.1): only the members this mod calls.
package dev.tortevio.fluxnetworksultimateaddon.impl.api.energy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

import net.minecraft.nbt.CompoundTag;
import standin.ExactDecimal;

/**
 * An exact decimal number with a non-negative whole exponent (normal form, precision, text and tag
 * layout: {@link ExactDecimal}).
 *
 * <p>Besides {@code add}, {@code addEnergy}, {@code subtract} and {@code multiply},
 * {@code multiplySmallInteger}, {@code divideSmallInteger}, {@code decrementExponent},
 * {@code extract} and the digit setters change the receiver; all but the last three return it.</p>
 *
 * <p>The exponent is also readable as base-2^63 digits (least significant first), in six layers
 * of 65536 digits: {@code M}, {@code K}, {@code Digits}, {@code MaxCounter}, {@code MaxPlus1},
 * {@code MaxPlus2}. Digit {@code i} of layer {@code L} holds exponent bits
 * {@code [63*(L*65536+i), 63*(L*65536+i)+63)}, as {@link #toTag} stores them.</p>
 */
public class BigNumber extends ExactDecimal<BigNumber> {
    private static final BigInteger DIGIT_MASK = BigInteger.valueOf(Long.MAX_VALUE);

    public BigNumber(long value) {
        super(BigDecimal.valueOf(value), BigInteger.ZERO);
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

    public static BigNumber valueOf(BigInteger value) {
        return new BigNumber(new BigDecimal(value), BigInteger.ZERO);
    }

    public static BigNumber fromBigDecimal(BigDecimal value) {
        return new BigNumber(value, BigInteger.ZERO);
    }

    public static BigNumber scientific(String coefficient, long exponent) {
        return new BigNumber(new BigDecimal(coefficient), BigInteger.valueOf(exponent));
    }

    public static BigNumber scientific(String coefficient, String exponent) {
        return new BigNumber(new BigDecimal(coefficient), new BigInteger(exponent.trim()));
    }

    /** Reads {@link #toTag}. */
    public static BigNumber fromTag(CompoundTag tag) {
        return new BigNumber(tag);
    }

    // ---- arithmetic (changes this) ----

    public BigNumber addEnergy(long amount) {
        return add(valueOf(amount));
    }

    public BigNumber multiplySmallInteger(long factor) {
        return multiply(valueOf(factor));
    }

    /** Divides by a positive long and keeps the whole part of the quotient (rounded toward zero). */
    public BigNumber divideSmallInteger(long divisor) {
        if (divisor <= 0) throw new ArithmeticException("divisor must be positive: " + divisor);
        BigDecimal d = BigDecimal.valueOf(divisor);
        if (exponent().compareTo(BigInteger.valueOf(PRECISION + 20)) <= 0) {
            BigDecimal whole = coefficient().scaleByPowerOfTen(exponent().intValue()).divideToIntegralValue(d);
            assign(whole.round(new MathContext(PRECISION, RoundingMode.DOWN)), BigInteger.ZERO);
        } else {
            // The quotient's whole part has more digits than are kept, so truncating to PRECISION
            // digits already yields a whole number.
            BigDecimal q = coefficient().divide(d, new MathContext(PRECISION + 25, RoundingMode.DOWN));
            assign(q.round(new MathContext(PRECISION, RoundingMode.DOWN)), exponent());
        }
        return this;
    }

    /** Divides by ten: lowers the exponent by one, or shifts the coefficient when the exponent is 0. */
    public void decrementExponent() {
        assign(coefficient(), exponent().subtract(BigInteger.ONE));
    }

    /**
     * Removes up to {@code amount} (nothing if either is not positive) and returns by how much
     * this really went down, which can differ from the request when the result is rounded.
     */
    public BigNumber extract(BigNumber amount) {
        return extractUpTo(amount);
    }

    // ---- comparison and views ----

    /** Compares the exponents (the power of ten of the leading digit, 0 for values below 1). */
    public int compareExponentLevel(BigNumber other) {
        return exponent().compareTo(other.exponent());
    }

    public BigDecimal getCoefficient() {
        return coefficient();
    }

    public BigInteger toBigIntegerExponent() {
        return exponent();
    }

    // ---- exponent digits ----

    public long getM(int index) { return exponentDigit(0, index); }
    public long getK(int index) { return exponentDigit(1, index); }
    public long getDigits(int index) { return exponentDigit(2, index); }
    public long getMaxCounter(int index) { return exponentDigit(3, index); }
    public long getMaxPlus1(int index) { return exponentDigit(4, index); }
    public long getMaxPlus2(int index) { return exponentDigit(5, index); }

    public void setM(int index, long digit) { setExponentDigit(0, index, digit); }
    public void setK(int index, long digit) { setExponentDigit(1, index, digit); }
    public void setDigits(int index, long digit) { setExponentDigit(2, index, digit); }
    public void setMaxCounter(int index, long digit) { setExponentDigit(3, index, digit); }
    public void setMaxPlus1(int index, long digit) { setExponentDigit(4, index, digit); }
    public void setMaxPlus2(int index, long digit) { setExponentDigit(5, index, digit); }

    private long exponentDigit(int layer, int index) {
        return exponent().shiftRight(DIGIT_BITS * digitPosition(index, layer)).longValue() & Long.MAX_VALUE;
    }

    private void setExponentDigit(int layer, int index, long digit) {
        if (digit < 0) throw new IllegalArgumentException("exponent digit must be in [0, 2^63): " + digit);
        int shift = DIGIT_BITS * digitPosition(index, layer);
        BigInteger cleared = exponent().andNot(DIGIT_MASK.shiftLeft(shift));
        assign(coefficient(), cleared.or(BigInteger.valueOf(digit).shiftLeft(shift)));
    }
}
