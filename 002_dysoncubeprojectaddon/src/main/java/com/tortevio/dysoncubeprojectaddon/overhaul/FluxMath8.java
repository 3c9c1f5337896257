package com.tortevio.dysoncubeprojectaddon.overhaul;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;

/**
 * Exact helpers between Flux's AbsoluteInteger and BigNumber, and the compact tag of an
 * AbsoluteInteger.
 *
 * <p>An AbsoluteInteger holds up to 4 layers x 65536 digits in base 2^63, i.e. 262144 digit
 * positions. The compact tag stores those digits as 8-byte big-endian longs, lowest position first,
 * in the byte array "digits", with "highestPosition" (the last non-zero position, -1 for zero)
 * and "compactAbsoluteIntegerVersion" 1. The older absolute form keeps the same digits per layer
 * under "layer0".."layer3" as index -> digit; both are read.</p>
 */
public final class FluxMath8 {
    private static final int DIGIT_BITS = 63;
    private static final int LAYER_SIZE = 65536;
    private static final int LAYERS = 4;
    private static final int POSITIONS = LAYERS * LAYER_SIZE;
    /** Values must stay below 2^(63 x 262144). */
    private static final long MAX_BITS = (long) DIGIT_BITS * POSITIONS;
    /** A BigNumber whose exponent passes this many digits can't be below 2^MAX_BITS. */
    private static final long MAX_DECIMAL_EXPONENT = (long) Math.ceil(MAX_BITS * Math.log10(2.0));
    private static final BigInteger DIGIT_MASK = BigInteger.valueOf(Long.MAX_VALUE);
    private static final String VERSION = "compactAbsoluteIntegerVersion";

    private FluxMath8() {
    }

    /** coefficient x 10^exponent, the exponent of any size. */
    public static BigNumber scientific(String coefficient, AbsoluteInteger exponent) {
        return BigNumber.scientific(coefficient, exponent.toCalculationString());
    }

    /** The BigNumber of an integer, rounded like any BigNumber when it has too many digits. */
    public static BigNumber toBigNumber(AbsoluteInteger value) {
        return BigNumber.valueOf(integer(value));
    }

    /** The BigNumber of an integer, or null when the BigNumber can't hold every digit. */
    public static BigNumber toBigNumberLossless(AbsoluteInteger value) {
        BigNumber number = toBigNumber(value);
        return toLegacyTransferInteger(number).equals(value) ? number : null;
    }

    /**
     * The exact integer of a BigNumber for transfer in AbsoluteInteger form; zero when it has
     * none (negative, fractional, or past the AbsoluteInteger's digits).
     */
    public static AbsoluteInteger toLegacyTransferInteger(BigNumber value) {
        if (value.signum() <= 0 || value.toBigIntegerExponent().compareTo(BigInteger.valueOf(MAX_DECIMAL_EXPONENT)) > 0) {
            return new AbsoluteInteger();
        }
        BigDecimal exact = value.getCoefficient().scaleByPowerOfTen(value.toBigIntegerExponent().intValueExact());
        BigInteger whole;
        try {
            whole = exact.toBigIntegerExact();
        } catch (ArithmeticException fractional) {
            return new AbsoluteInteger();
        }
        return whole.bitLength() > MAX_BITS ? new AbsoluteInteger() : absolute(whole);
    }

    /** The value capped at maximum; 0 for a maximum that is not positive. */
    public static long quoteChunk(AbsoluteInteger value, long maximum) {
        if (maximum <= 0L) return 0L;
        BigInteger exact = integer(value);
        return exact.compareTo(BigInteger.valueOf(maximum)) >= 0 ? maximum : exact.longValue();
    }

    /** Adds addend to sum; throws IllegalArgumentException, leaving sum as it was, past the AbsoluteInteger's digits. */
    public static void addInPlace(AbsoluteInteger sum, AbsoluteInteger addend) {
        if (integer(sum).add(integer(addend)).bitLength() > MAX_BITS) {
            throw new IllegalArgumentException("AbsoluteInteger overflow");
        }
        sum.add(addend);
    }

    /** minuend - subtrahend as a new integer; throws when the result would be negative. */
    public static AbsoluteInteger subtract(AbsoluteInteger minuend, AbsoluteInteger subtrahend) {
        BigInteger difference = integer(minuend).subtract(integer(subtrahend));
        if (difference.signum() < 0) throw new IllegalArgumentException("AbsoluteInteger underflow");
        return absolute(difference);
    }

    /** Writes the compact tag (see the class comment). */
    public static CompoundTag toCompactTag(AbsoluteInteger value) {
        BigInteger exact = integer(value);
        int positions = (exact.bitLength() + DIGIT_BITS - 1) / DIGIT_BITS;
        byte[] digits = new byte[positions * 8];
        for (int position = 0; position < positions; position++) {
            long digit = exact.shiftRight(DIGIT_BITS * position).and(DIGIT_MASK).longValue();
            for (int b = 0; b < 8; b++) {
                digits[position * 8 + b] = (byte) (digit >>> (56 - 8 * b));
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(VERSION, 1);
        tag.m_128356_("highestPosition", positions - 1L);
        tag.m_128382_("digits", digits);
        return tag;
    }

    /** Reads the compact tag, or the older "layer0".."layer3" form when the version key is absent. */
    public static AbsoluteInteger fromCompactTag(CompoundTag tag) {
        BigInteger value = BigInteger.ZERO;
        if (tag.m_128441_(VERSION)) {
            byte[] digits = tag.m_128463_("digits");
            for (int position = 0; position < digits.length / 8; position++) {
                long digit = 0L;
                for (int b = 0; b < 8; b++) {
                    digit = (digit << 8) | (digits[position * 8 + b] & 0xFFL);
                }
                value = value.or(digitAt(digit, position));
            }
            return absolute(value);
        }
        for (int layer = 0; layer < LAYERS; layer++) {
            CompoundTag digits = tag.m_128469_("layer" + layer);
            for (String index : digits.m_128431_()) {
                value = value.or(digitAt(digits.m_128454_(index), layer * LAYER_SIZE + Integer.parseInt(index)));
            }
        }
        return absolute(value);
    }

    private static BigInteger digitAt(long digit, int position) {
        if (digit < 0L) throw new IllegalArgumentException("AbsoluteInteger digit out of range: " + digit);
        return BigInteger.valueOf(digit).shiftLeft(DIGIT_BITS * position);
    }

    private static BigInteger integer(AbsoluteInteger value) {
        return new BigInteger(value.toCalculationString());
    }

    private static AbsoluteInteger absolute(BigInteger value) {
        return AbsoluteInteger.parse(value.toString());
    }
}
