// Stand-in for the Flux Networks energy API (big-number energy values): only the members this mod calls.
package sonar.fluxnetworks.api.energy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.nbt.NBTTagCompound;

/**
 * A decimal number {@code coefficient x 10^exponent} with a non-negative whole exponent.
 *
 * <p>Normal form: the coefficient has no trailing zeros and |coefficient| &lt; 10; a non-zero
 * exponent means |coefficient| &gt;= 1, so values below 1 keep exponent 0 and carry their fraction
 * in the coefficient. Zero is 0 x 10^0. The form is unique, so equal values have equal fields.</p>
 *
 * <p>Arithmetic is exact while a result needs at most {@link #PRECISION} significant digits;
 * beyond that it is rounded half-even to that many digits. {@link #isWithinPrecision} tells
 * whether a sum stays exact. {@code add}, {@code addEnergy}, {@code subtract}, {@code multiply},
 * {@code multiplySmallInteger}, {@code divideSmallInteger}, {@code decrementExponent},
 * {@code extract}, {@code extractBigInteger} and the digit setters change the receiver;
 * the first six return it. Everything else leaves it unchanged.</p>
 *
 * <p>The exponent is also readable as base-2^63 digits (least significant first), in six layers
 * of 65536 digits: {@code M}, {@code K}, {@code Digits}, {@code MaxCounter}, {@code MaxPlus1},
 * {@code MaxPlus2}. Digit {@code i} of layer {@code L} holds exponent bits
 * {@code [63*(L*65536+i), 63*(L*65536+i)+63)}.</p>
 */
public class BigNumber implements Comparable<BigNumber> {
    /** Significant digits kept exactly by arithmetic. */
    public static final int PRECISION = 100_000;
    private static final MathContext ROUND = new MathContext(PRECISION, RoundingMode.HALF_EVEN);
    private static final int LAYER_SIZE = 1 << 16;
    private static final int DIGIT_BITS = 63;
    private static final BigInteger DIGIT_MASK = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger LONG_EXPONENT_LIMIT = BigInteger.valueOf(18);

    private BigDecimal coefficient = BigDecimal.ZERO;
    private BigInteger exponent = BigInteger.ZERO;

    public BigNumber(long value) {
        assign(BigDecimal.valueOf(value), BigInteger.ZERO);
    }

    public BigNumber(BigInteger value) {
        assign(new BigDecimal(value), BigInteger.ZERO);
    }

    public BigNumber(BigDecimal value) {
        assign(value, BigInteger.ZERO);
    }

    /** Uses the shortest decimal form of the double (as {@link BigDecimal#valueOf(double)}). */
    public BigNumber(double value) {
        if (!Double.isFinite(value)) throw new NumberFormatException("not a finite number: " + value);
        assign(BigDecimal.valueOf(value), BigInteger.ZERO);
    }

    /** Parses decimal text, optionally followed by {@code e}/{@code E} and a whole exponent of any size. */
    public BigNumber(String text) {
        String t = text.trim();
        int e = Math.max(t.indexOf('e'), t.indexOf('E'));
        if (e < 0) assign(new BigDecimal(t), BigInteger.ZERO);
        else assign(new BigDecimal(t.substring(0, e)), new BigInteger(t.substring(e + 1)));
    }

    private BigNumber(BigDecimal mantissa, BigInteger exponent) {
        assign(mantissa, exponent);
    }

    public static BigNumber valueOf(long value) {
        return new BigNumber(value);
    }

    public static BigNumber valueOf(BigInteger value) {
        return new BigNumber(value);
    }

    public static BigNumber fromBigDecimal(BigDecimal value) {
        return new BigNumber(value);
    }

    public static BigNumber scientific(String coefficient, long exponent) {
        return new BigNumber(new BigDecimal(coefficient), BigInteger.valueOf(exponent));
    }

    public static BigNumber scientific(String coefficient, String exponent) {
        return new BigNumber(new BigDecimal(coefficient), new BigInteger(exponent.trim()));
    }

    public static BigNumber scientific(String coefficient, AbsoluteInteger exponent) {
        return new BigNumber(new BigDecimal(coefficient), exponent.toBigInteger());
    }

    /** Reads {@link #toTag}: a plain-text "coefficient" and a two's-complement "exponent"; missing keys read as 0. */
    public static BigNumber fromTag(NBTTagCompound tag) {
        String text = tag.func_74779_i("coefficient");
        byte[] bytes = tag.func_74770_j("exponent");
        return new BigNumber(text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text),
                bytes.length == 0 ? BigInteger.ZERO : new BigInteger(bytes));
    }

    public NBTTagCompound toTag() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("coefficient", coefficient.toPlainString());
        tag.func_74773_a("exponent", exponent.toByteArray());
        return tag;
    }

    public BigNumber deepCopy() {
        BigNumber copy = new BigNumber(0L);
        copy.coefficient = coefficient;
        copy.exponent = exponent;
        return copy;
    }

    // ---- arithmetic (changes this) ----

    public BigNumber add(BigNumber other) {
        setSum(this, other.coefficient, other.exponent);
        return this;
    }

    /** Same as {@link #add}. */
    public BigNumber addEnergy(BigNumber other) {
        return add(other);
    }

    public BigNumber subtract(BigNumber other) {
        setSum(this, other.coefficient.negate(), other.exponent);
        return this;
    }

    public BigNumber multiply(BigNumber other) {
        assign(coefficient.multiply(other.coefficient).round(ROUND), exponent.add(other.exponent));
        return this;
    }

    public BigNumber multiplySmallInteger(long factor) {
        return multiply(valueOf(factor));
    }

    /** Divides by a positive long and keeps the whole part of the quotient (rounded toward zero). */
    public BigNumber divideSmallInteger(long divisor) {
        if (divisor <= 0) throw new ArithmeticException("divisor must be positive: " + divisor);
        BigDecimal d = BigDecimal.valueOf(divisor);
        if (exponent.compareTo(BigInteger.valueOf(PRECISION + 20)) <= 0) {
            BigDecimal whole = coefficient.scaleByPowerOfTen(exponent.intValue()).divideToIntegralValue(d);
            assign(whole.round(new MathContext(PRECISION, RoundingMode.DOWN)), BigInteger.ZERO);
        } else {
            // The quotient's whole part has more digits than are kept, so truncating to PRECISION
            // digits already yields a whole number.
            BigDecimal q = coefficient.divide(d, new MathContext(PRECISION + 25, RoundingMode.DOWN));
            assign(q.round(new MathContext(PRECISION, RoundingMode.DOWN)), exponent);
        }
        return this;
    }

    /** Divides by ten: lowers the exponent by one, or shifts the coefficient when the exponent is 0. */
    public void decrementExponent() {
        assign(coefficient, exponent.subtract(BigInteger.ONE));
    }

    /**
     * Removes up to {@code amount} (nothing if either is not positive) and returns by how much
     * this really went down, which can differ from the request when the result is rounded.
     */
    public BigNumber extract(BigNumber amount) {
        if (amount == null || amount.signum() <= 0 || signum() <= 0) return new BigNumber(0L);
        BigNumber before = deepCopy();
        subtract(compareTo(amount) <= 0 ? before : amount);
        return before.subtract(this);
    }

    /** {@link #extract} of a whole amount; returns the whole part of what was really removed. */
    public BigInteger extractBigInteger(BigInteger amount) {
        BigNumber taken = extract(valueOf(amount));
        return taken.signum() <= 0 ? BigInteger.ZERO : taken.wholePart();
    }

    // ---- quotes (leave this unchanged) ----

    /** A new number: this, capped at {@code limit}; 0 when either is not positive. */
    public BigNumber quote(BigNumber limit) {
        if (limit == null || limit.signum() <= 0 || signum() <= 0) return new BigNumber(0L);
        return (compareTo(limit) <= 0 ? this : limit).deepCopy();
    }

    /** The whole part of this, capped at {@code limit}; 0 when either is not positive. */
    public BigInteger quoteBigInteger(BigInteger limit) {
        if (limit == null || limit.signum() <= 0 || signum() <= 0) return BigInteger.ZERO;
        return compareTo(valueOf(limit)) >= 0 ? limit : wholePart();
    }

    public long quoteChunk(long limit) {
        return quoteBigInteger(BigInteger.valueOf(limit)).longValue();
    }

    // ---- comparison and views ----

    public int signum() {
        return coefficient.signum();
    }

    public boolean isZero() {
        return coefficient.signum() == 0;
    }

    @Override
    public int compareTo(BigNumber other) {
        int sign = signum();
        if (sign != other.signum()) return Integer.compare(sign, other.signum());
        if (sign == 0) return 0;
        int magnitude = exponent.compareTo(other.exponent);
        if (magnitude == 0) magnitude = coefficient.abs().compareTo(other.coefficient.abs());
        return sign * magnitude;
    }

    /** Compares the exponents (the power of ten of the leading digit, 0 for values below 1). */
    public int compareExponentLevel(BigNumber other) {
        return exponent.compareTo(other.exponent);
    }

    /**
     * True when {@code a + b} is exact, i.e. needs at most {@link #PRECISION} significant digits
     * (counting one more for a carry).
     */
    public static boolean isWithinPrecision(BigNumber a, BigNumber b) {
        if (a.isZero()) return b.coefficient.precision() <= PRECISION;
        if (b.isZero()) return a.coefficient.precision() <= PRECISION;
        BigInteger high = a.exponent.max(b.exponent);
        BigInteger low = a.lowestDigit().min(b.lowestDigit());
        return high.subtract(low).add(BigInteger.TWO).compareTo(BigInteger.valueOf(PRECISION)) <= 0;
    }

    public BigDecimal getCoefficient() {
        return coefficient;
    }

    public BigInteger toBigIntegerExponent() {
        return exponent;
    }

    /** The value as a long when it is whole and fits. */
    public OptionalLong getExactEnergyLong() {
        if (!isWhole() || exponent.compareTo(LONG_EXPONENT_LIMIT) > 0) return OptionalLong.empty();
        BigInteger value = wholePart();
        return value.bitLength() < 64 ? OptionalLong.of(value.longValue()) : OptionalLong.empty();
    }

    /** The value as a BigInteger when it is whole and has at most {@link #PRECISION} digits. */
    public Optional<BigInteger> getExactEnergy() {
        if (!isWhole() || exponent.compareTo(BigInteger.valueOf(PRECISION)) >= 0) return Optional.empty();
        return Optional.of(wholePart());
    }

    /** The whole part, saturated to the long range. */
    public long getEnergyStoredLong() {
        if (exponent.compareTo(LONG_EXPONENT_LIMIT) > 0) return signum() > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        BigInteger value = wholePart();
        if (value.bitLength() < 64) return value.longValue();
        return value.signum() > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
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
        return exponent.shiftRight(DIGIT_BITS * digitPosition(index, layer)).longValue() & Long.MAX_VALUE;
    }

    private void setExponentDigit(int layer, int index, long digit) {
        if (digit < 0) throw new IllegalArgumentException("exponent digit must be in [0, 2^63): " + digit);
        int shift = DIGIT_BITS * digitPosition(index, layer);
        BigInteger cleared = exponent.andNot(DIGIT_MASK.shiftLeft(shift));
        assign(coefficient, cleared.or(BigInteger.valueOf(digit).shiftLeft(shift)));
    }

    private static int digitPosition(int index, int layer) {
        if (index < 0 || index >= LAYER_SIZE) throw new IndexOutOfBoundsException("exponent digit " + index);
        return layer * LAYER_SIZE + index;
    }

    // ---- text ----

    /** Exact: the coefficient, then {@code E} and the exponent when it is not 0 (e.g. "1.25E2"). */
    public String toScientificString() {
        String c = coefficient.toPlainString();
        return exponent.signum() == 0 ? c : c + "E" + exponent;
    }

    /** Exact plain digits with the " FE" unit; scientific when the plain form would pass {@link #PRECISION} digits. */
    public String toCalculationString() {
        return plainOrScientific() + " FE";
    }

    /** The value written at exponent level 0 (plain digits), as {@link #toCalculationString}. */
    public String toLowestLevelEquivalentString() {
        return toCalculationString();
    }

    /**
     * Short form with the " FE" unit: exact plain digits below 10^15, otherwise four significant
     * digits (cut, not rounded) and the exponent, e.g. "1.234E26 FE".
     */
    public String toDisplayString() {
        if (exponent.compareTo(BigInteger.valueOf(15)) < 0) return plainOrScientific() + " FE";
        BigDecimal shortened = coefficient.round(new MathContext(4, RoundingMode.DOWN)).stripTrailingZeros();
        return shortened.toPlainString() + "E" + exponent + " FE";
    }

    @Override
    public String toString() {
        return toScientificString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BigNumber n && coefficient.equals(n.coefficient) && exponent.equals(n.exponent);
    }

    @Override
    public int hashCode() {
        return coefficient.hashCode() * 31 + exponent.hashCode();
    }

    // ---- internals ----

    private String plainOrScientific() {
        if (exponent.compareTo(BigInteger.valueOf(PRECISION)) >= 0) return toScientificString();
        return coefficient.scaleByPowerOfTen(exponent.intValue()).toPlainString();
    }

    private boolean isWhole() {
        return exponent.compareTo(BigInteger.valueOf(coefficient.scale())) >= 0;
    }

    /** The whole part (toward zero); only for values whose exponent fits an int. */
    private BigInteger wholePart() {
        return coefficient.scaleByPowerOfTen(exponent.intValueExact()).toBigInteger();
    }

    /** Power of ten of the last non-zero digit. */
    private BigInteger lowestDigit() {
        return exponent.subtract(BigInteger.valueOf(coefficient.scale()));
    }

    /** Sets this to {@code a + c x 10^e}, rounded to PRECISION digits. */
    private void setSum(BigNumber a, BigDecimal c, BigInteger e) {
        if (c.signum() == 0) return;
        if (a.isZero()) {
            assign(c, e);
            return;
        }
        boolean aHigher = a.exponent.compareTo(e) >= 0;
        BigDecimal high = aHigher ? a.coefficient : c;
        BigDecimal low = aHigher ? c : a.coefficient;
        BigInteger highExp = aHigher ? a.exponent : e;
        BigInteger lowExp = aHigher ? e : a.exponent;
        BigInteger gap = highExp.subtract(lowExp);
        // A low part whose leading digit is below both the last digit of the high part and the
        // rounding position only decides rounding through its sign, so a single digit in its
        // place rounds the same way without spelling out the gap.
        int sticky = Math.max(high.scale(), PRECISION) + 2;
        if (gap.compareTo(BigInteger.valueOf(sticky)) > 0) {
            BigDecimal sum = high.add(BigDecimal.valueOf(low.signum(), sticky));
            assign(sum.round(ROUND), highExp);
        } else {
            BigDecimal sum = high.scaleByPowerOfTen(gap.intValue()).add(low);
            assign(sum.round(ROUND), lowExp);
        }
    }

    /** Sets this to {@code mantissa x 10^exp} in normal form. */
    private void assign(BigDecimal mantissa, BigInteger exp) {
        if (mantissa.signum() == 0) {
            coefficient = BigDecimal.ZERO;
            exponent = BigInteger.ZERO;
            return;
        }
        BigDecimal m = strip(mantissa);
        int digits = m.precision();
        // Power of ten of the leading digit.
        BigInteger top = exp.add(BigInteger.valueOf((long) digits - m.scale() - 1));
        if (top.signum() >= 0) {
            coefficient = new BigDecimal(m.unscaledValue(), digits - 1);
            exponent = top;
            return;
        }
        BigInteger scale = BigInteger.valueOf(digits - 1L).subtract(top);
        if (scale.bitLength() > 31) {
            // Below 10^-2147483647: too small for a BigDecimal, so it rounds to zero.
            coefficient = BigDecimal.ZERO;
            exponent = BigInteger.ZERO;
            return;
        }
        coefficient = new BigDecimal(m.unscaledValue(), scale.intValue());
        exponent = BigInteger.ZERO;
    }

    /** Drops trailing zeros, finding their count by binary search rather than digit by digit. */
    private static BigDecimal strip(BigDecimal value) {
        BigInteger unscaled = value.unscaledValue();
        if (unscaled.testBit(0) || unscaled.mod(BigInteger.TEN).signum() != 0) return value;
        int low = 1;
        int high = unscaled.getLowestSetBit();
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (unscaled.mod(BigInteger.TEN.pow(mid)).signum() == 0) low = mid;
            else high = mid - 1;
        }
        long scale = (long) value.scale() - low;
        if (scale < Integer.MIN_VALUE) return value;
        return new BigDecimal(unscaled.divide(BigInteger.TEN.pow(low)), (int) scale);
    }
}
