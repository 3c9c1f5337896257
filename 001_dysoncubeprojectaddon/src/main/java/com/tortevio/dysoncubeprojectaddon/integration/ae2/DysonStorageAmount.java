/*
 * Holds a non-negative item count as an exact BigInteger or, once it is past a size limit, as a
 * CraftingQuantity, and each instance has exactly one of the two fields set. The factories check
 * sign and wholeness. Arithmetic uses BigInteger when both sides are integers and otherwise goes
 * through BigNumber, then rebuilds the result through fromPlan so that anything within the limit
 * becomes an integer again. Layered add and subtract throw rather than round. sumForDisplay and
 * displaySum fall back to approximate plan arithmetic for showing totals, and read and write
 * persist either form in NBT.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.NBTTagCompound;

import sonar.fluxnetworks.api.energy.BigNumber;

/** Non-negative item count, kept as an exact integer or as a layered quantity when too large to materialize. */
final class DysonStorageAmount implements Comparable<DysonStorageAmount> {

    /**
     * Integer form, so the signum shortcuts and the BigInteger fast paths apply to it.
     */
    static final DysonStorageAmount ZERO = integer(BigInteger.ZERO);

    /**
     * fromPlan compares exponent levels against this: whole counts at or below it are expanded
     * into a BigInteger, and larger ones stay layered.
     */
    private static final BigNumber MATERIALIZATION_LIMIT = BigNumber.scientific("1", 10_000L);

    /**
     * Non-null exactly when layered is null; fromPlan sets layered only on its large branch.
     */
    private final BigInteger integer;
    private final CraftingQuantity layered;

    private DysonStorageAmount(BigInteger integer, CraftingQuantity layered) {
        this.integer = integer;
        this.layered = layered;
    }

    /**
     * Also guards the integer paths of add and subtract, so an integer subtraction that goes below
     * zero surfaces here as ArithmeticException.
     */
    static DysonStorageAmount integer(BigInteger value) {
        if (value.signum() < 0) {
            throw new ArithmeticException("negative item count");
        }
        return new DysonStorageAmount(value, null);
    }

    static DysonStorageAmount finite(long value) {
        return integer(BigInteger.valueOf(value));
    }

    /**
     * The materialized value is coefficient times ten to the exponent, for example coefficient 1.5
     * with exponent 3 gives 1500. intValueExact throws if the exponent does not fit an int.
     */
    static DysonStorageAmount fromPlan(CraftingQuantity value) {
        if (!value.isWholeNumber()) {
            throw new ArithmeticException("fractional item count");
        }
        BigNumber number = value.toFluxValue();
        if (number.compareExponentLevel(MATERIALIZATION_LIMIT) <= 0) {
            int exponent = number.toBigIntegerExponent().intValueExact();
            return integer(number.getCoefficient().scaleByPowerOfTen(exponent).toBigIntegerExact());
        }
        return new DysonStorageAmount(null, value);
    }

    /**
     * Accepts two stored forms: raw BigInteger bytes, or a compound holding a layered quantity. An
     * empty array is rejected up front because new BigInteger on zero bytes would throw
     * NumberFormatException instead. A layered zero is rejected, and every other layered value
     * goes through fromPlan, so small values come back as integers.
     */
    static DysonStorageAmount read(NBTTagCompound tag, String key) {
        if (tag.func_150297_b(key, 7)) {
            byte[] bytes = tag.func_74770_j(key);
            if (bytes.length == 0) throw new ArithmeticException("empty item count");
            return integer(new BigInteger(bytes));
        }
        if (tag.func_150297_b(key, 10)) {
            NBTTagCompound encoded = tag.func_74775_l(key);
            if (!encoded.func_150297_b("coefficient", 8)) {
                throw new ArithmeticException("missing item count");
            }
            CraftingQuantity quantity = CraftingQuantity.fromTag(encoded);
            if (quantity.isZero()) {
                throw new ArithmeticException("invalid layered item count");
            }
            return fromPlan(quantity);
        }
        throw new ArithmeticException("missing item count");
    }

    /**
     * Mirrors read. ZERO writes a one-byte array, so it never hits the empty-array rejection on
     * reload.
     */
    void write(NBTTagCompound tag, String key) {
        if (integer != null) {
            tag.func_74773_a(key, integer.toByteArray());
        } else {
            tag.func_74782_a(key, layered.toTag());
        }
    }

    /**
     * Null for layered amounts, so callers must check before using it.
     */
    BigInteger asInteger() {
        return integer;
    }

    /**
     * Gives a CraftingQuantity view of either form for plan arithmetic.
     */
    CraftingQuantity planning() {
        return integer == null ? layered : CraftingQuantity.from(number());
    }

    private BigNumber number() {
        return integer != null ? BigNumber.fromBigDecimal(new BigDecimal(integer)) : layered.toFluxValue();
    }

    int signum() {
        return integer != null ? integer.signum() : layered.signum();
    }

    /** Caps the count at the given maximum; layered counts always reach it. */
    long project(long maximum) {
        // Example: a stored 500 with maximum 64 gives 64, and a stored 10 gives 10. The min keeps
        // longValueExact within long range.
        if (integer != null) return integer.min(BigInteger.valueOf(maximum)).longValueExact();
        return maximum;
    }

    @Override
    public int compareTo(DysonStorageAmount other) {
        // Two integers compare exactly; any layered side moves both into BigNumber.
        if (integer != null && other.integer != null) return integer.compareTo(other.integer);
        return number().compareTo(other.number());
    }

    DysonStorageAmount min(DysonStorageAmount other) {
        // On a tie this returns the receiver.
        return compareTo(other) <= 0 ? this : other;
    }

    DysonStorageAmount add(DysonStorageAmount other) {
        // Zero operands return the other side unchanged, so ZERO plus a layered amount stays
        // layered without any rounding check.
        if (signum() == 0) return other;
        if (other.signum() == 0) return this;
        if (integer != null && other.integer != null) return integer(integer.add(other.integer));
        BigNumber before = number();
        BigNumber increase = other.number();
        DysonStorageAmount after = fromPlan(CraftingQuantity.from(before.deepCopy().add(increase.deepCopy())));
        // The sum is accepted only if it is strictly larger and subtracting either operand gives
        // back the other exactly. If the BigNumber sum dropped any part of the smaller addend, a
        // check fails and the credit is refused.
        if (after.compareTo(this) > 0
                && after.number().subtract(before.deepCopy()).compareTo(increase) == 0
                && after.number().subtract(increase.deepCopy()).compareTo(before) == 0) {
            return after;
        }
        throw new ArithmeticException("layered item count cannot be credited without rounding");
    }

    DysonStorageAmount subtract(DysonStorageAmount other) {
        if (other.signum() == 0) return this;
        if (integer != null && other.integer != null) return integer(integer.subtract(other.integer));
        // The order is checked before the BigNumber path so underflow and exact cancellation are
        // caught without rounding.
        int order = compareTo(other);
        if (order < 0) throw new ArithmeticException("item count underflow");
        if (order == 0) return ZERO;
        BigNumber before = number();
        BigNumber removed = other.number();
        DysonStorageAmount after = fromPlan(CraftingQuantity.from(before.deepCopy().subtract(removed.deepCopy())));
        // The same round-trip rule as add: the result must be smaller, and adding back removed
        // must restore before exactly.
        if (after.compareTo(this) < 0
                && before.deepCopy().subtract(after.number()).compareTo(removed) == 0
                && after.number().add(removed.deepCopy()).compareTo(before) == 0) {
            return after;
        }
        throw new ArithmeticException("layered item count cannot be debited without rounding");
    }

    /**
     * Integers are totalled exactly and layered parts are summed separately. A plain decimal
     * string is returned only when nothing layered contributed; otherwise the integer total is
     * folded into the layered sum and formatted by DysonWorkbenchPreview.
     */
    static String displaySum(Iterable<DysonStorageAmount> amounts) {
        BigInteger total = BigInteger.ZERO;
        CraftingQuantity compact = CraftingQuantity.zero();
        for (DysonStorageAmount amount : amounts) {
            if (amount.integer != null) total = total.add(amount.integer);
            else compact = compact.add(amount.layered);
        }
        return compact.isZero()
                ? total.toString()
                : DysonWorkbenchPreview.display(compact.add(integer(total).planning()));
    }

    /**
     * Tries the exact add and, if rounding makes it throw, falls back to plan addition without
     * round-trip checks, so the result may be approximate and is meant for display totals.
     */
    DysonStorageAmount sumForDisplay(DysonStorageAmount other) {
        try {
            return add(other);
        } catch (ArithmeticException rounding) {
            return fromPlan(planning().add(other.planning()));
        }
    }

    String display() {
        return integer != null ? integer.toString() : DysonWorkbenchPreview.display(layered);
    }
}
