/*
 * Wraps a non-negative BigNumber as an AE planning quantity, trimming any coefficient past 60
 * significant digits toward zero. add, subtract and multiply pass each result through from, so
 * every result gets the same sign check and trimming, and subtract refuses to go below zero. The
 * division helpers take recipe yields or inputs that must be exact positive longs, and
 * compressionFactor builds powers of nine. Equality is numeric, via compareTo.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import com.tortevio.dysoncubeprojectaddon.overhaul.FluxMath8;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.OptionalLong;

import net.minecraft.nbt.CompoundTag;

/** Non-negative AE quantity backed by a BigNumber, kept to 60 significant digits. */
public final class CraftingQuantity implements Comparable<CraftingQuantity> {
    private static final java.math.MathContext QUANTITY_PRECISION =
            new java.math.MathContext(60, RoundingMode.DOWN);
    private static final CraftingQuantity ZERO = new CraftingQuantity(new BigNumber(0L));
    private static final CraftingQuantity ONE = new CraftingQuantity(new BigNumber(1L));
    private static final java.math.MathContext UPPER_QUOTIENT_PRECISION =
            new java.math.MathContext(60, RoundingMode.CEILING);
    /**
     * Multiplied by the divisor, this sets the point at which ceilDivideByRecipeYield divides the
     * coefficient instead of the whole value.
     */
    private static final BigNumber UNIT_INCREMENT_LIMIT = BigNumber.scientific("1", 59L);
    private final BigNumber value;

    private CraftingQuantity(BigNumber value) {
        if (value.signum() < 0) {
            throw new IllegalArgumentException("quantity must not be negative");
        }
        var coefficient = value.getCoefficient();
        // A coefficient over 60 digits is rounded down and stripped of trailing zeros. That string
        // is passed to m_128359_ under the coefficient key of the value's tag, and the value is
        // rebuilt from the tag.
        if (coefficient.precision() > 60) {
            var rounded = value.toTag();
            rounded.m_128359_("coefficient",
                    coefficient.round(QUANTITY_PRECISION).stripTrailingZeros().toPlainString());
            this.value = BigNumber.fromTag(rounded);
        } else {
            this.value = value.deepCopy();
        }
    }

    public static CraftingQuantity zero() {
        return ZERO;
    }

    public static CraftingQuantity one() {
        return ONE;
    }

    public static CraftingQuantity of(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("quantity must not be negative");
        }
        // of(0) returns the shared ZERO instance.
        return value == 0 ? ZERO : new CraftingQuantity(new BigNumber(value));
    }

    public static CraftingQuantity from(BigNumber value) {
        return new CraftingQuantity(Objects.requireNonNull(value, "value"));
    }

    public static CraftingQuantity scientific(String coefficient, AbsoluteInteger exponent) {
        return from(FluxMath8.scientific(coefficient, Objects.requireNonNull(exponent, "exponent")));
    }

    public BigNumber toFluxValue() {
        return value.deepCopy();
    }

    public CompoundTag toTag() {
        return value.toTag();
    }

    public static CraftingQuantity fromTag(CompoundTag tag) {
        return from(BigNumber.fromTag(Objects.requireNonNull(tag, "tag")));
    }

    public boolean isZero() {
        return value.isZero();
    }

    public int signum() {
        return value.signum();
    }

    public boolean isWholeNumber() {
        int fractionalPlaces = value.getCoefficient().stripTrailingZeros().scale();
        return fractionalPlaces <= 0
                || value.compareExponentLevel(BigNumber.scientific("1", fractionalPlaces)) >= 0;
    }

    public CraftingQuantity add(CraftingQuantity other) {
        return from(value.deepCopy().add(Objects.requireNonNull(other, "other").value));
    }

    public CraftingQuantity subtract(CraftingQuantity other) {
        Objects.requireNonNull(other, "other");
        // Underflow throws ArithmeticException before any subtraction takes place.
        if (compareTo(other) < 0) {
            throw new ArithmeticException("quantity underflow");
        }
        return from(value.deepCopy().subtract(other.value));
    }

    public CraftingQuantity multiply(CraftingQuantity other) {
        return from(value.deepCopy().multiply(Objects.requireNonNull(other, "other").value));
    }

    /**
     * Returns 9^tiers to 60 significant digits. When the rounded lower and upper bounds disagree,
     * the exact integer power is computed instead.
     */
    static CraftingQuantity compressionFactor(int tiers) {
        // Both bounds are computed at 80 digits, one rounded down and one rounded up. If they
        // agree at 60 digits, the true power lies between them and truncates to that same value.
        // Otherwise the exact BigInteger power is used. Tiers of zero or below give 1.
        BigDecimal lowerPower = compressionPowerBound(tiers, RoundingMode.DOWN);
        BigDecimal upperPower = compressionPowerBound(tiers, RoundingMode.CEILING);
        BigDecimal rounded = lowerPower.round(QUANTITY_PRECISION);
        BigDecimal roundedUpper = upperPower.round(QUANTITY_PRECISION);
        BigDecimal factor = rounded.compareTo(roundedUpper) == 0
                ? rounded
                : new BigDecimal(BigInteger.valueOf(9L).pow(tiers));
        // The exponent is the position of the leading digit. For 81, precision is 2 and scale is
        // 0, giving exponent 1 and coefficient 8.1.
        int exponent = factor.precision() - factor.scale() - 1;
        return from(BigNumber.scientific(
                factor.scaleByPowerOfTen(-exponent).round(QUANTITY_PRECISION).toPlainString(),
                exponent));
    }

    private static BigDecimal compressionPowerBound(int tiers, RoundingMode rounding) {
        var context = new java.math.MathContext(80, rounding);
        BigDecimal result = BigDecimal.ONE;
        BigDecimal power = BigDecimal.valueOf(9L);
        int remaining = tiers;
        // Square-and-multiply over the bits of tiers. For 5 (binary 101), result becomes 9 and
        // power 81, then power 6561, then result 9 × 6561 = 59049. The last squaring is skipped
        // because no bit remains to use it.
        while (remaining > 0) {
            if ((remaining & 1) != 0) {
                result = result.multiply(power, context);
            }
            if (remaining > 1) {
                power = power.multiply(power, context);
            }
            remaining >>>= 1;
        }
        return result;
    }

    public CraftingQuantity min(CraftingQuantity other) {
        // Ties return this.
        return compareTo(other) <= 0 ? this : other;
    }

    public FiniteBatch takeFiniteBatch(long maximum) {
        if (maximum <= 0) {
            throw new IllegalArgumentException("maximum must be positive");
        }
        if (isZero()) {
            return new FiniteBatch(0L, this);
        }
        // A non-positive chunk from quoteChunk means no batch can be taken.
        long amount = value.quoteChunk(maximum);
        if (amount <= 0) {
            return new FiniteBatch(0L, this);
        }
        BigNumber remainder = this.value.deepCopy();
        remainder.subtract(new BigNumber(amount));
        if (remainder.compareTo(this.value) >= 0) {
            // Subtracting the chunk did not reduce the value at this magnitude, so no finite
            // batch can be taken.
            return new FiniteBatch(0L, this);
        }
        return new FiniteBatch(amount, from(remainder));
    }

    /** Returns the whole finite executions needed to produce at least this amount from the yield. */
    public CraftingQuantity ceilDivideByRecipeYield(CraftingQuantity yield) {
        long divisor = Objects.requireNonNull(yield, "yield")
                .exactPositiveLong("recipe output amount");
        // A yield of 1 returns this unchanged. A yield that is zero, negative or beyond a long
        // throws PlanningFallback from exactPositiveLong.
        if (divisor == 1) {
            return this;
        }
        var exact = value.getExactEnergyLong();
        if (exact.isPresent()) {
            long amount = exact.getAsLong();
            long quotient = amount / divisor;
            // Exact path: 10 with a yield of 3 gives quotient 3 and remainder 1, so 4 executions.
            return of(quotient + (amount % divisor == 0L ? 0L : 1L));
        }
        // At or above 1e59 times the divisor, the quotient is at least 1e59. Its coefficient is
        // therefore divided with CEILING rounding at 60 digits, which rounds up at or above the
        // units place.
        if (value.compareTo(UNIT_INCREMENT_LIMIT.multiplySmallInteger(divisor)) >= 0) {
            var coefficient = value.getCoefficient()
                    .divide(BigDecimal.valueOf(divisor), UPPER_QUOTIENT_PRECISION);
            // shift is the position of the leading digit of the divided coefficient. Dividing 2 by
            // 4 gives 0.5, so shift is -1, the exponent is decremented once, and the coefficient
            // is stored as 5.
            int shift = coefficient.precision() - coefficient.scale() - 1;
            BigNumber exponent = this.value.deepCopy();
            for (int position = 0; position > shift; position--) {
                exponent.decrementExponent();
            }
            CompoundTag quotient = exponent.toTag();
            quotient.m_128359_("coefficient",
                    coefficient.scaleByPowerOfTen(-shift).toPlainString());
            return fromTag(quotient);
        }
        CraftingQuantity quotient = from(value.divideSmallInteger(divisor));
        // Middle path: if quotient times yield falls short of this value, one more execution is
        // added to reach the ceiling.
        return quotient.multiply(yield).compareTo(this) >= 0
                ? quotient
                : quotient.add(one());
    }

    /** Returns how many executions this amount covers when each consumes the given input. */
    public CraftingQuantity floorDivideByRecipeInput(CraftingQuantity input) {
        long divisor = Objects.requireNonNull(input, "input")
                .exactPositiveLong("recipe input amount");
        // An input of 1 returns this; otherwise the result is divideSmallInteger of the value.
        return divisor == 1L ? this : from(value.divideSmallInteger(divisor));
    }

    public long exactPositiveLong(String name) {
        if (value.signum() <= 0) {
            throw new PlanningFallback(name + " must be positive");
        }
        // Values beyond the long range fail here, which limits recipe yields and inputs to exact
        // longs.
        return value.getExactEnergyLong()
                .orElseThrow(() -> new PlanningFallback(
                        name + " exceeds the finite workbench-recipe boundary"));
    }

    @Override
    public int compareTo(CraftingQuantity other) {
        return value.compareTo(Objects.requireNonNull(other, "other").value);
    }

    @Override
    public boolean equals(Object other) {
        // Equality is numeric, so two representations of the same number are equal. hashCode
        // therefore relies on toScientificString giving both of them the same string.
        return this == other
                || other instanceof CraftingQuantity quantity && compareTo(quantity) == 0;
    }

    @Override
    public int hashCode() {
        return value.toScientificString().hashCode();
    }

    @Override
    public String toString() {
        return value.toScientificString();
    }

    public record FiniteBatch(long amount, CraftingQuantity remainder) {
        /**
         * amount is never negative, and isEmpty is true exactly when it is zero.
         */
        public FiniteBatch {
            if (amount < 0) {
                throw new IllegalArgumentException("amount must not be negative");
            }
            Objects.requireNonNull(remainder, "remainder");
        }

        public boolean isEmpty() {
            return amount == 0L;
        }
    }
}
