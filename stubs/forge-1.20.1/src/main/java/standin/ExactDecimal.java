// Stand-in host for Minecraft 1.20.1 / Forge: the shared exact arithmetic of the two big-number stand-ins (Flux Networks and the maker's big-number API).
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.OptionalLong;

import net.minecraft.nbt.CompoundTag;

/**
 * A decimal number {@code coefficient x 10^exponent} with a non-negative whole exponent.
 *
 * <p>Normal form: the coefficient has no trailing zeros and |coefficient| &lt; 10; a non-zero
 * exponent means |coefficient| &gt;= 1, so values below 1 keep exponent 0 and carry their fraction
 * in the coefficient. Zero is 0 x 10^0. The form is unique, so equal values have equal fields.</p>
 *
 * <p>Arithmetic is exact while a result needs at most {@link #PRECISION} significant digits;
 * beyond that it is rounded half-even to that many digits. {@code add}, {@code addEnergy},
 * {@code subtract} and {@code multiply} change the receiver and return it; the other public
 * members here leave it unchanged.</p>
 *
 * <p>{@link #toTag} stores the exponent as base-2^63 digits (least significant first), in six
 * layers of 65536 digits ("m", "K", "digits", "maxCounter", "maxPlus1", "maxPlus2"): digit
 * {@code i} of layer {@code L} holds exponent bits {@code [63*(L*65536+i), 63*(L*65536+i)+63)}.</p>
 */
public abstract class ExactDecimal<T extends ExactDecimal<T>> implements Comparable<T> {
    /** Significant digits kept exactly by arithmetic. */
    protected static final int PRECISION = 100_000;
    private static final MathContext ROUND = new MathContext(PRECISION, RoundingMode.HALF_EVEN);
    protected static final int LAYER_SIZE = 1 << 16;
    protected static final int DIGIT_BITS = 63;
    private static final BigInteger LONG_EXPONENT_LIMIT = BigInteger.valueOf(18);
    /** Tag keys of the six exponent layers, least significant first. */
    private static final String[] LAYER_KEYS = {"m", "K", "digits", "maxCounter", "maxPlus1", "maxPlus2"};

    private BigDecimal coefficient = BigDecimal.ZERO;
    private BigInteger exponent = BigInteger.ZERO;

    protected ExactDecimal(BigDecimal mantissa, BigInteger exponent) {
        assign(mantissa, exponent);
    }

    /** Parses decimal text, optionally followed by {@code e}/{@code E} and a whole exponent of any size. */
    protected ExactDecimal(String text) {
        String t = text.trim();
        int e = Math.max(t.indexOf('e'), t.indexOf('E'));
        if (e < 0) assign(new BigDecimal(t), BigInteger.ZERO);
        else assign(new BigDecimal(t.substring(0, e)), new BigInteger(t.substring(e + 1)));
    }

    /**
     * Reads {@link #toTag}: the "coefficient" text (any decimal; missing reads as 0) times ten to the
     * exponent whose base-2^63 digits are stored per layer as index -> digit.
     */
    protected ExactDecimal(CompoundTag tag) {
        String text = tag.m_128461_("coefficient");
        BigInteger exp = BigInteger.ZERO;
        for (int layer = 0; layer < LAYER_KEYS.length; layer++) {
            CompoundTag digits = tag.m_128469_(LAYER_KEYS[layer]);
            for (String index : digits.m_128431_()) {
                long digit = digits.m_128454_(index);
                if (digit < 0) throw new IllegalArgumentException("negative exponent digit: " + digit);
                int shift = DIGIT_BITS * digitPosition(Integer.parseInt(index), layer);
                exp = exp.or(BigInteger.valueOf(digit).shiftLeft(shift));
            }
        }
        assign(text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text), exp);
    }

    /** A new number {@code mantissa x 10^exponent} of the subclass. */
    protected abstract T create(BigDecimal mantissa, BigInteger exponent);

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    protected final BigDecimal coefficient() {
        return coefficient;
    }

    protected final BigInteger exponent() {
        return exponent;
    }

    /**
     * The coefficient as plain text under "coefficient", and each non-zero exponent digit as a long
     * under its layer key ("m", "K", "digits", "maxCounter", "maxPlus1", "maxPlus2") and its index.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("coefficient", coefficient.toPlainString());
        int positions = (exponent.bitLength() + DIGIT_BITS - 1) / DIGIT_BITS;
        if (positions > LAYER_KEYS.length * LAYER_SIZE) {
            throw new IllegalStateException("exponent too large to store: " + exponent.bitLength() + " bits");
        }
        for (int position = 0; position < positions; position++) {
            long digit = 0L;
            for (int bit = 0; bit < DIGIT_BITS; bit++) {
                if (exponent.testBit(DIGIT_BITS * position + bit)) digit |= 1L << bit;
            }
            if (digit == 0L) continue;
            String key = LAYER_KEYS[position / LAYER_SIZE];
            if (!tag.m_128441_(key)) tag.m_128365_(key, new CompoundTag());
            tag.m_128469_(key).m_128356_(Integer.toString(position % LAYER_SIZE), digit);
        }
        return tag;
    }

    public T deepCopy() {
        ExactDecimal<T> copy = create(BigDecimal.ZERO, BigInteger.ZERO);
        copy.coefficient = coefficient;
        copy.exponent = exponent;
        return copy.self();
    }

    // ---- arithmetic (changes this) ----

    public T add(T other) {
        setSum(this, other.coefficient(), other.exponent());
        return self();
    }

    /** Same as {@link #add}. */
    public T addEnergy(T other) {
        return add(other);
    }

    public T subtract(T other) {
        setSum(this, other.coefficient().negate(), other.exponent());
        return self();
    }

    public T multiply(T other) {
        assign(coefficient.multiply(other.coefficient()).round(ROUND), exponent.add(other.exponent()));
        return self();
    }

    /**
     * Removes up to {@code limit} (nothing if either is not positive) and returns by how much
     * this really went down, which can differ from the request when the result is rounded.
     */
    protected T extractUpTo(T limit) {
        if (limit == null || limit.signum() <= 0 || signum() <= 0) return create(BigDecimal.ZERO, BigInteger.ZERO);
        T before = deepCopy();
        subtract(compareTo(limit) <= 0 ? before : limit);
        return before.subtract(self());
    }

    // ---- quotes (leave this unchanged) ----

    /** A new number: this, capped at {@code limit}; 0 when either is not positive. */
    public T quote(T limit) {
        if (limit == null || limit.signum() <= 0 || signum() <= 0) return create(BigDecimal.ZERO, BigInteger.ZERO);
        return (compareTo(limit) <= 0 ? self() : limit).deepCopy();
    }

    /** The whole part of this, capped at {@code limit}; 0 when either is not positive. */
    public long quoteChunk(long limit) {
        if (limit <= 0 || signum() <= 0) return 0L;
        return compareTo(create(BigDecimal.valueOf(limit), BigInteger.ZERO)) >= 0 ? limit : wholePart().longValue();
    }

    // ---- comparison and views ----

    public int signum() {
        return coefficient.signum();
    }

    public boolean isZero() {
        return coefficient.signum() == 0;
    }

    /** True when this holds no energy: zero or less. */
    public boolean isEmpty() {
        return coefficient.signum() <= 0;
    }

    @Override
    public int compareTo(T other) {
        int sign = signum();
        if (sign != other.signum()) return Integer.compare(sign, other.signum());
        if (sign == 0) return 0;
        int magnitude = exponent.compareTo(other.exponent());
        if (magnitude == 0) magnitude = coefficient.abs().compareTo(other.coefficient().abs());
        return sign * magnitude;
    }

    /** The value as a long when it is whole and fits. */
    public OptionalLong getExactEnergyLong() {
        if (!isWhole() || exponent.compareTo(LONG_EXPONENT_LIMIT) > 0) return OptionalLong.empty();
        BigInteger value = wholePart();
        return value.bitLength() < 64 ? OptionalLong.of(value.longValue()) : OptionalLong.empty();
    }

    /** The whole part, saturated to the long range. */
    public long getEnergyStoredLong() {
        if (exponent.compareTo(LONG_EXPONENT_LIMIT) > 0) return signum() > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        BigInteger value = wholePart();
        if (value.bitLength() < 64) return value.longValue();
        return value.signum() > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
    }

    // ---- text ----

    /** Exact: the coefficient, then {@code E} and the exponent when it is not 0 (e.g. "1.25E2"). */
    public String toScientificString() {
        String c = coefficient.toPlainString();
        return exponent.signum() == 0 ? c : c + "E" + exponent;
    }

    /** Exact plain digits with the " FE" unit; scientific when the plain form would pass {@link #PRECISION} digits. */
    public String toCalculationString() {
        if (exponent.compareTo(BigInteger.valueOf(PRECISION)) >= 0) return toScientificString() + " FE";
        return coefficient.scaleByPowerOfTen(exponent.intValue()).toPlainString() + " FE";
    }

    @Override
    public String toString() {
        return toScientificString();
    }

    /** Equal to a number of the same class with the same value. */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && coefficient.equals(((ExactDecimal<?>) other).coefficient)
                && exponent.equals(((ExactDecimal<?>) other).exponent);
    }

    @Override
    public int hashCode() {
        return coefficient.hashCode() * 31 + exponent.hashCode();
    }

    // ---- internals ----

    protected static int digitPosition(int index, int layer) {
        if (index < 0 || index >= LAYER_SIZE) throw new IndexOutOfBoundsException("exponent digit " + index);
        return layer * LAYER_SIZE + index;
    }

    private boolean isWhole() {
        return exponent.compareTo(BigInteger.valueOf(coefficient.scale())) >= 0;
    }

    /** The whole part (toward zero); only for values whose exponent fits an int. */
    private BigInteger wholePart() {
        return coefficient.scaleByPowerOfTen(exponent.intValueExact()).toBigInteger();
    }

    /** Sets this to {@code a + c x 10^e}, rounded to PRECISION digits. */
    private void setSum(ExactDecimal<T> a, BigDecimal c, BigInteger e) {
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
    protected final void assign(BigDecimal mantissa, BigInteger exp) {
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
