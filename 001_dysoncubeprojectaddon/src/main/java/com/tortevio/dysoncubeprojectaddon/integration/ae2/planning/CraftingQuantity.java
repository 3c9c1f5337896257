/*
 * Holds a non-negative crafting amount as a Flux BigNumber and gives the arithmetic, division and
 * batching steps a crafting planner needs without overflowing a long. Every result goes back
 * through the private constructor, which rejects negatives and cuts coefficients past 60 digits,
 * so each instance stays bounded. Amounts needed as real item counts are drawn off through
 * takeFiniteBatch or exactPositiveLong. Instances never change, since every operation works on a
 * deep copy of the stored value.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.OptionalLong;

import net.minecraft.nbt.NBTTagCompound;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;
import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Non-negative quantity for Dyson AE2 crafting, backed by Flux's {@code BigNumber}
 * ({@code coefficient x 10^exponentLevel}).
 *
 * <p>Coefficients longer than 60 digits are rounded down on construction, so only bounded
 * {@code BigNumber} values are propagated. Exact {@code long} views are available where a finite
 * amount is required.</p>
 */
public final class CraftingQuantity implements Comparable<CraftingQuantity> {
    /**
     * Used by the constructor to round long coefficients toward zero, so a trimmed amount never
     * grows.
     */
    private static final MathContext QUANTITY_PRECISION = new MathContext(
        60,
        RoundingMode.DOWN
    );
    /**
     * Shared constants; of(0) hands back ZERO rather than building a new object.
     */
    private static final CraftingQuantity ZERO = new CraftingQuantity(new BigNumber(0L));
    private static final CraftingQuantity ONE = new CraftingQuantity(new BigNumber(1L));
    /**
     * Rounds quotients up, so ceilDivideByRecipeYield never lands below the true quotient.
     */
    private static final MathContext UPPER_QUOTIENT_PRECISION = new MathContext(
        60,
        RoundingMode.CEILING
    );
    /**
     * 10^59: at or above this times the yield, division uses the coefficient path in
     * ceilDivideByRecipeYield.
     */
    private static final BigNumber UNIT_INCREMENT_LIMIT = BigNumber.scientific("1", 59L);

    private final BigNumber value;

    /**
     * Gets its value from each factory and arithmetic result, so the sign check and 60-digit cap
     * hold for all instances.
     */
    private CraftingQuantity(BigNumber value) {
        if (value.signum() < 0) {
            throw new IllegalArgumentException("quantity must not be negative");
        }
        BigDecimal coefficient = value.getCoefficient();
        // Too long a coefficient is rewritten in the NBT form and read back, so the exponent stays
        // as it was and only the digits are cut.
        if (coefficient.precision() > 60) {
            NBTTagCompound rounded = value.toTag();
            rounded.func_74778_a(
                "coefficient",
                coefficient.round(QUANTITY_PRECISION).stripTrailingZeros().toPlainString()
            );
            this.value = BigNumber.fromTag(rounded);
        } else {
            // Copied so that later changes to the caller's BigNumber cannot reach this instance.
            this.value = value.deepCopy();
        }
    }

    public static CraftingQuantity zero() {
        return ZERO;
    }

    public static CraftingQuantity one() {
        return ONE;
    }

    public static CraftingQuantity of(long amount) {
        if (amount < 0L) {
            throw new IllegalArgumentException("quantity must not be negative");
        }
        return amount == 0L ? ZERO : new CraftingQuantity(new BigNumber(amount));
    }

    public static CraftingQuantity from(BigNumber value) {
        return new CraftingQuantity(Objects.requireNonNull(value, "value"));
    }

    public static CraftingQuantity scientific(String coefficient, AbsoluteInteger exponentLevel) {
        return from(BigNumber.scientific(coefficient, Objects.requireNonNull(exponentLevel, "exponent")));
    }

    public BigNumber toFluxValue() {
        return value.deepCopy();
    }

    public NBTTagCompound toTag() {
        return value.toTag();
    }

    public static CraftingQuantity fromTag(NBTTagCompound tag) {
        return from(BigNumber.fromTag(Objects.requireNonNull(tag, "tag")));
    }

    public boolean isZero() {
        return value.isZero();
    }

    public int signum() {
        return value.signum();
    }

    public boolean isWholeNumber() {
        // The scale of the stripped coefficient gives how many decimal places it needs; zero or
        // less means it is already whole, otherwise the exponent level is compared against 10 to
        // that count.
        int exponentLevel = value.getCoefficient().stripTrailingZeros().scale();
        return exponentLevel <= 0
            || value.compareExponentLevel(BigNumber.scientific("1", exponentLevel)) >= 0;
    }

    public CraftingQuantity add(CraftingQuantity other) {
        return from(value.deepCopy().add(Objects.requireNonNull(other, "other").value));
    }

    public CraftingQuantity subtract(CraftingQuantity other) {
        Objects.requireNonNull(other, "other");
        // Checked up front because the constructor would reject the negative result with a less
        // specific error.
        if (compareTo(other) < 0) {
            throw new ArithmeticException("quantity underflow");
        }
        return from(value.deepCopy().subtract(other.value));
    }

    public CraftingQuantity multiply(CraftingQuantity other) {
        return from(value.deepCopy().multiply(Objects.requireNonNull(other, "other").value));
    }

    public CraftingQuantity min(CraftingQuantity other) {
        // On a tie it returns this.
        return compareTo(other) <= 0 ? this : other;
    }

    public FiniteBatch takeFiniteBatch(long limit) {
        if (limit <= 0L) {
            throw new IllegalArgumentException("maximum must be positive");
        }
        if (isZero()) {
            return new FiniteBatch(0L, this);
        }
        // If the quote is zero, or subtracting it does not leave a smaller value, an empty batch
        // comes back with this unchanged, so a loop draining batches stops rather than spinning.
        long amount = value.quoteChunk(limit);
        if (amount <= 0L) {
            return new FiniteBatch(0L, this);
        }
        BigNumber remainder = value.deepCopy();
        remainder.subtract(new BigNumber(amount));
        if (remainder.compareTo(value) >= 0) {
            return new FiniteBatch(0L, this);
        }
        return new FiniteBatch(amount, from(remainder));
    }

    /**
     * Number of crafts needed when one craft yields output items, rounded up; output must be a
     * positive exact long, or PlanningFallback is thrown.
     */
    public CraftingQuantity ceilDivideByRecipeYield(CraftingQuantity output) {
        long yield = Objects.requireNonNull(output, "yield").exactPositiveLong("recipe output amount");
        if (yield == 1L) {
            return this;
        }
        OptionalLong exactAmount = value.getExactEnergyLong();
        if (exactAmount.isPresent()) {
            long amount = exactAmount.getAsLong();
            // Exact path, for example 10 with a yield of 3: 10 / 3 = 3 and the remainder 1 adds
            // one, giving 4.
            return CraftingQuantity.of(amount / yield + (amount % yield == 0L ? 0L : 1L));
        }
        // For very large amounts only the coefficient is divided, and the exponent is moved to
        // match.
        if (value.compareTo(UNIT_INCREMENT_LIMIT.multiplySmallInteger(yield)) >= 0) {
            BigDecimal coefficient = value.getCoefficient()
                .divide(BigDecimal.valueOf(yield), UPPER_QUOTIENT_PRECISION);
            // Position of the leading digit: 1 / 4 = 0.25 has precision 2 and scale 2, giving -1,
            // so the exponent is lowered once and the coefficient becomes 2.5.
            int exponentLevel = coefficient.precision() - coefficient.scale() - 1;
            BigNumber quotient = value.deepCopy();
            for (int i = 0; i > exponentLevel; --i) {
                quotient.decrementExponent();
            }
            NBTTagCompound tag = quotient.toTag();
            tag.func_74778_a("coefficient", coefficient.scaleByPowerOfTen(-exponentLevel).toPlainString());
            return CraftingQuantity.fromTag(tag);
        }
        CraftingQuantity candidate = from(value.divideSmallInteger(yield));
        // Checks the candidate against the amount and adds one craft if candidate times yield
        // still falls short, which keeps the result rounded up.
        return candidate.multiply(output).compareTo(this) >= 0
            ? candidate
            : candidate.add(CraftingQuantity.one());
    }

    public CraftingQuantity floorDivideByRecipeInput(CraftingQuantity input) {
        long requiredInput = Objects.requireNonNull(input, "input").exactPositiveLong("recipe input amount");
        // Number of crafts that input can feed; a requirement of 1 skips the division.
        return requiredInput == 1L ? this : from(value.divideSmallInteger(requiredInput));
    }

    /**
     * Gives callers that need a finite long a PlanningFallback for zero or out-of-range amounts.
     */
    public long exactPositiveLong(String description) {
        if (value.signum() <= 0) {
            throw new PlanningFallback(description + " must be positive");
        }
        return value.getExactEnergyLong().orElseThrow(() ->
            new PlanningFallback(description + " exceeds the finite workbench-recipe boundary")
        );
    }

    @Override
    public int compareTo(CraftingQuantity other) {
        return value.compareTo(Objects.requireNonNull(other, "other").value);
    }

    @Override
    public boolean equals(Object object) {
        // Uses compareTo, so equality follows the numeric order of the values.
        return this == object
            || object instanceof CraftingQuantity && compareTo((CraftingQuantity) object) == 0;
    }

    @Override
    public int hashCode() {
        return value.toScientificString().hashCode();
    }

    @Override
    public String toString() {
        return value.toScientificString();
    }

    /**
     * One long-sized amount taken from a quantity together with what remains; an amount of zero
     * marks an empty batch.
     */
    public static final class FiniteBatch {
        private final long amount;
        private final CraftingQuantity remainder;

        public FiniteBatch(long amount, CraftingQuantity remainder) {
            if (amount < 0L) {
                throw new IllegalArgumentException("amount must not be negative");
            }
            this.amount = amount;
            this.remainder = Objects.requireNonNull(remainder, "remainder");
        }

        public long amount() {
            return amount;
        }

        public CraftingQuantity remainder() {
            return remainder;
        }

        public boolean isEmpty() {
            return amount == 0L;
        }
    }
}
