/*
 * Works out biology upgrade numbers: parallel, output and upgrade cost grow by eight decimal
 * places per level. Energy is divided by the same power and rounded up, and ascension needs a
 * million captured and a million processed. Large powers of ten are built by writing the exponent
 * straight into BigNumber's layered exponent digits. Division subtracts from those digits with
 * borrow.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class BiologicalUpgradeMath {
    private static final long QI_POWER_PER_LEVEL = 8L;
    private static final long BASE_ENERGY = 100_000L;

    private BiologicalUpgradeMath() {
    }

    /**
     * Gives 10^(8·level): level 2 gives 10^16, or 2·10^16 with ascension; a null or negative level
     * counts as 0 and gives 1.
     */
    public static BigNumber parallel(BigInteger level, boolean ascension) {
        BigNumber result = powerOfTen(normalize(level).multiply(BigInteger.valueOf(QI_POWER_PER_LEVEL)));
        return ascension ? result.multiplySmallInteger(2L) : result;
    }

    public static BigNumber output(BigInteger level, boolean ascension) {
        BigNumber result = powerOfTen(normalize(level).multiply(BigInteger.valueOf(QI_POWER_PER_LEVEL)));
        return ascension ? result.multiplySmallInteger(2L) : result;
    }

    /**
     * A batch of 3 at level 1 gives 3·10^8.
     */
    public static BigNumber outputAmount(BigNumber batch, BigInteger level, boolean ascension) {
        return batch.deepCopy().multiply(output(level, ascension));
    }

    /**
     * Raw cost is 100000 per input unit, divided by 10^(8·level) and rounded up, or 1 when raw is
     * below the divisor. Input 3 costs 300000 at level 0 and 1 at level 1, and ascension halves
     * the result.
     */
    public static BigNumber energy(BigNumber input, BigInteger level, boolean ascension) {
        if (input == null || input.signum() <= 0)
            return new BigNumber(0L);
        BigNumber raw = input.deepCopy().multiplySmallInteger(BASE_ENERGY);
        BigInteger discount = normalize(level).multiply(BigInteger.valueOf(QI_POWER_PER_LEVEL));
        BigNumber discounted = raw.compareTo(powerOfTen(discount)) < 0
                ? BigNumber.valueOf(1L)
                : ceilEnergy(dividePowerOfTen(raw, discount));
        return ascension ? discounted.multiply(new BigNumber("0.5")) : discounted;
    }

    public static BigNumber upgradeCost(BigInteger purchased) {
        BigInteger count = normalize(purchased);
        // The cost is 10^(8·count) in scientific form, so 3 purchases give 1e24 and zero purchases
        // cost 0.
        return count.signum() == 0 ? new BigNumber(0L)
                : BigNumber.scientific("1", count.multiply(BigInteger.valueOf(QI_POWER_PER_LEVEL)).toString());
    }

    public static boolean ascensionUnlocked(BigNumber captured, BigNumber processed) {
        BigNumber gate = BigNumber.valueOf(1_000_000L);
        return captured != null && processed != null && captured.compareTo(gate) >= 0 && processed.compareTo(gate) >= 0;
    }

    private static BigInteger normalize(BigInteger value) {
        return value == null ? BigInteger.ZERO : value.max(BigInteger.ZERO);
    }

    private static BigNumber powerOfTen(BigInteger exponent) {
        if (exponent.signum() == 0)
            return BigNumber.valueOf(1L);
        // Exponents wider than the six layers of 63-bit exponent digits fall back
        // to scientific notation.
        if (exponent.bitLength() > 24_772_608)
            return BigNumber.scientific("1", exponent.toString());
        BigNumber result = BigNumber.valueOf(1L);
        byte[] bytes = exponent.toByteArray();
        // Number of base-2^63 digits needed: exponent 16 has bitLength 5, so one digit of value 16
        // goes to layer 0, index 0.
        int digits = (exponent.bitLength() + 62) / 63;
        for (int pos = digits - 1; pos >= 0; pos--) {
            long digit = 0L;
            int bitOffset = pos * 63;
            // toByteArray is big-endian, so bit offset b sits in byte length-1-b/8 at bit b%8; the
            // loop gathers 63 bits from low to high across bytes.
            int byteIndex = bytes.length - 1 - bitOffset / 8;
            int byteBit = bitOffset % 8;
            int bitsRead = 0;
            while (bitsRead < 63 && byteIndex >= 0) {
                int take = Math.min(8 - byteBit, 63 - bitsRead);
                digit |= ((bytes[byteIndex] & 0xFFL) >>> byteBit
                        & ((1L << take) - 1L)) << bitsRead;
                bitsRead += take;
                --byteIndex;
                byteBit = 0;
            }
            // Each layer holds 65536 digits, which with six layers gives the 6 × 65536 × 63 bit
            // limit above; zero digits are not written.
            if (digit != 0L)
                setExponentDigit(result, pos / (1 << 16), pos % (1 << 16), digit);
        }
        return result;
    }

    /**
     * When the value's exponent level reaches that of 10^amount, the stored exponent is lowered in
     * place. Otherwise the plain exponent is reduced and the value rebuilt from its coefficient.
     */
    private static BigNumber dividePowerOfTen(BigNumber value, BigInteger amount) {
        if (value.signum() <= 0 || amount.signum() == 0)
            return value.deepCopy();
        BigNumber power = powerOfTen(amount);
        if (value.compareExponentLevel(power) >= 0) {
            BigNumber shifted = value.deepCopy();
            // One is taken off through decrementExponent, so only amount − 1 is subtracted digit
            // by digit below.
            shifted.decrementExponent();
            BigInteger remaining = amount.subtract(BigInteger.ONE);
            long borrow = 0L;
            for (int pos = 0; remaining.signum() > 0 || borrow != 0L; pos++) {
                int layer = pos / (1 << 16);
                int index = pos % (1 << 16);
                long current = exponentDigit(shifted, layer, index);
                long incoming = remaining.and(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
                remaining = remaining.shiftRight(63);
                long next;
                // Digits are base 2^63, and a short digit borrows, with current − incoming + 2^63
                // written as MAX − (incoming − current) + 1 to avoid overflow; current 5, incoming
                // 7 gives 2^63 − 2.
                if (borrow == 0L && current >= incoming) {
                    next = current - incoming;
                } else if (borrow == 0L) {
                    next = (Long.MAX_VALUE - (incoming - current)) + 1L;
                    borrow = 1L;
                } else if (current > incoming) {
                    next = current - incoming - 1L;
                    borrow = 0L;
                } else {
                    next = Long.MAX_VALUE - (incoming - current);
                }
                setExponentDigit(shifted, layer, index, next);
            }
            return shifted;
        }
        // A coefficient of 3 with exponent 5 divided by 10^8 gives exponent −3, which scales to
        // 0.003; exponents below Integer.MIN_VALUE give 0.
        BigInteger adjusted = value.toBigIntegerExponent().subtract(amount);
        BigDecimal coefficient = value.getCoefficient();
        if (adjusted.signum() >= 0)
            return BigNumber.scientific(coefficient.toPlainString(), adjusted.toString());
        if (adjusted.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0)
            return new BigNumber(0L);
        return BigNumber.fromBigDecimal(coefficient.scaleByPowerOfTen(adjusted.intValue()));
    }

    /**
     * If the exponent covers the coefficient's scale, the value is already whole; 1.25 with
     * exponent 1 gives 12.5, which rounds up to 13.
     */
    private static BigNumber ceilEnergy(BigNumber value) {
        BigDecimal coefficient = value.getCoefficient().stripTrailingZeros();
        BigInteger exponent = value.toBigIntegerExponent();
        if (exponent.compareTo(BigInteger.valueOf(coefficient.scale())) >= 0)
            return value;
        return BigNumber.fromBigDecimal(coefficient.scaleByPowerOfTen(exponent.intValueExact())
                .setScale(0, RoundingMode.CEILING));
    }

    /**
     * Layers 0 to 5 map onto BigNumber's six exponent digit arrays, and any other layer throws.
     */
    private static long exponentDigit(BigNumber n, int layer, int index) {
        if (layer == 0)
            return n.getM(index);
        if (layer == 1)
            return n.getK(index);
        if (layer == 2)
            return n.getDigits(index);
        if (layer == 3)
            return n.getMaxCounter(index);
        if (layer == 4)
            return n.getMaxPlus1(index);
        if (layer == 5)
            return n.getMaxPlus2(index);
        throw new ArithmeticException("energy discount exceeds the exponent capacity");
    }

    /**
     * Uses the same layer mapping as exponentDigit, but for writes.
     */
    private static void setExponentDigit(BigNumber n, int layer, int index, long digit) {
        if (layer == 0)
            n.setM(index, digit);
        else if (layer == 1)
            n.setK(index, digit);
        else if (layer == 2)
            n.setDigits(index, digit);
        else if (layer == 3)
            n.setMaxCounter(index, digit);
        else if (layer == 4)
            n.setMaxPlus1(index, digit);
        else if (layer == 5)
            n.setMaxPlus2(index, digit);
        else
            throw new ArithmeticException("energy discount exceeds the exponent capacity");
    }
}
