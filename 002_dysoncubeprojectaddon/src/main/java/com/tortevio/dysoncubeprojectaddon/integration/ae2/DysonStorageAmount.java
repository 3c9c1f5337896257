/*
 * Wraps a non-negative Dyson cell balance in one of two forms: a compact `AbsoluteInteger`
 * (`integer`) or a layered `BigNumber` (`layered`). The other field is null. The factories pick a
 * form, and a zero input always yields the shared `ZERO`, which uses the integer form. Comparison
 * and arithmetic try the integer form first; they fall back to `BigNumber` operands when either
 * side cannot be expressed as a non-zero integer. They return null, or throw, when the result
 * would not be exact.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.overhaul.FluxMath8;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import net.minecraft.nbt.CompoundTag;

final class DysonStorageAmount implements Comparable<DysonStorageAmount> {
    static final DysonStorageAmount ZERO = new DysonStorageAmount(new AbsoluteInteger(), null);

    private final AbsoluteInteger integer;
    private final BigNumber layered;

    private DysonStorageAmount(AbsoluteInteger integer, BigNumber layered) {
        this.integer = integer;
        this.layered = layered;
    }

    static DysonStorageAmount legacy(AbsoluteInteger value) {
        return value.isZero() ? ZERO : new DysonStorageAmount(value.copy(), null);
    }

    static DysonStorageAmount finite(long amount) {
        return amount <= 0L ? ZERO : new DysonStorageAmount(AbsoluteInteger.parse(Long.toString(amount)), null);
    }

    static DysonStorageAmount layered(BigNumber value) {
        if (value.signum() < 0) throw new IllegalArgumentException("Negative Dyson cell balance");
        return value.isZero() ? ZERO : new DysonStorageAmount(null, value.deepCopy());
    }

    static DysonStorageAmount fromLedger(BigNumber value) {
        AbsoluteInteger compact = FluxMath8.toLegacyTransferInteger(value);
        // A zero compact result, whether or not the ledger value is zero, routes to `layered`,
        // which gives `ZERO` only for a true zero.
        return compact.isZero() ? layered(value) : new DysonStorageAmount(compact, null);
    }

    boolean isZero() {
        return integer != null ? integer.isZero() : layered.isZero();
    }

    CompoundTag save() {
        return integer != null ? FluxMath8.toCompactTag(integer) : layered.toTag();
    }

    BigNumber displayNumber() {
        return integer != null ? FluxMath8.toBigNumber(integer) : layered.deepCopy();
    }

    String display() {
        return integer != null ? NumberUtils.getScientificInteger(integer) : NumberUtils.getCompactBigNumber(layered);
    }

    BigNumber exactNumber() {
        BigNumber exact = operand();
        return exact == null ? null : exact.deepCopy();
    }

    private BigNumber operand() {
        // May be null for an integer form; callers treat null as an unrepresentable operand and
        // fail.
        return integer != null ? FluxMath8.toBigNumberLossless(integer) : layered;
    }

    private AbsoluteInteger exactInteger() {
        return integer != null ? integer : FluxMath8.toLegacyTransferInteger(layered);
    }

    long quote(long maximum) {
        if (integer != null) return FluxMath8.quoteChunk(integer, maximum);
        if (maximum <= 0L) return 0L;
        // A layered balance at or above the cap quotes the full cap; below it, the chunk is
        // clamped into [0, maximum].
        if (layered.compareTo(BigNumber.valueOf(maximum)) >= 0) return maximum;
        return Math.max(0L, Math.min(maximum, layered.quoteChunk(maximum)));
    }

    @Override
    public int compareTo(DysonStorageAmount other) {
        if (this == other) return 0;
        // Zero sorts lowest: a zero `this` against a non-zero other gives `Boolean.compare(false,
        // true)` = -1, and two zeros give 0.
        if (isZero() || other.isZero()) return Boolean.compare(other.isZero(), isZero());
        if (integer != null || other.integer != null) {
            AbsoluteInteger left = exactInteger(), right = other.exactInteger();
            // The integer comparison is used only when both conversions are non-zero. A zero
            // conversion of a non-zero layered value falls through to `BigNumber` comparison.
            if (!left.isZero() && !right.isZero()) return left.compareTo(right);
        }
        BigNumber left = operand(), right = other.operand();
        if (left == null || right == null) throw new IllegalArgumentException("Incompatible Dyson balances");
        return left.compareTo(right);
    }

    DysonStorageAmount credit(DysonStorageAmount delta, boolean requireExactInverse) {
        if (delta.isZero()) return this;
        if (isZero()) return delta;
        if (integer != null) {
            AbsoluteInteger addend = delta.exactInteger();
            if (!addend.isZero()) {
                AbsoluteInteger sum = integer.copy();
                try {
                    FluxMath8.addInPlace(sum, addend);
                }
                catch (IllegalArgumentException ignored) {
                    // An addition that the compact form rejects yields null, meaning the credit
                    // cannot be applied.
                    return null;
                }
                return new DysonStorageAmount(sum, null);
            }
        }
        BigNumber before = operand(), difference = delta.operand();
        if (before == null || difference == null) return null;
        BigNumber after = before.deepCopy().add(difference.deepCopy());
        int direction = after.compareTo(before);
        // A decreasing sum is always rejected. With `requireExactInverse`, the sum must also
        // strictly grow and subtracting either addend must give back the other exactly, so
        // precision loss in the layered form returns null.
        if (direction < 0 || requireExactInverse && (direction == 0 || after.deepCopy().subtract(before.deepCopy()).compareTo(difference) != 0
                || after.deepCopy().subtract(difference.deepCopy()).compareTo(before) != 0)) return null;
        return direction == 0 ? this : new DysonStorageAmount(null, after);
    }

    Debit debit(DysonStorageAmount requested, boolean exact) {
        if (isZero() || requested.isZero()) return null;
        if (integer != null) {
            AbsoluteInteger requestedInteger = requested.exactInteger();
            if (!requestedInteger.isZero()) {
                // A request at or above the balance takes everything: balance 10, request 15 gives
                // Debit(10, ZERO); request 4 gives Debit(4, 6).
                if (integer.compareTo(requestedInteger) <= 0) return new Debit(this, ZERO);
                return new Debit(requested, new DysonStorageAmount(FluxMath8.subtract(integer, requestedInteger), null));
            }
        }
        BigNumber before = operand(), delta = requested.operand();
        if (before == null || delta == null) return null;
        if (before.compareTo(delta) <= 0) return new Debit(this, ZERO);
        BigNumber after = before.deepCopy().subtract(delta.deepCopy());
        int direction = after.compareTo(before);
        // With `exact`, the subtraction must strictly shrink the balance and round-trip exactly in
        // both directions, or the debit is null.
        if (after.signum() < 0 || direction > 0 || exact && (direction == 0
                || before.deepCopy().subtract(after.deepCopy()).compareTo(delta) != 0
                || after.deepCopy().add(delta.deepCopy()).compareTo(before) != 0)) return null;
        return new Debit(requested, direction == 0 ? this : after.isZero() ? ZERO : new DysonStorageAmount(null, after));
    }

    DysonStorageAmount subtract(DysonStorageAmount value) {
        if (value.isZero()) return this;
        Debit debit = debit(value, true);
        // Fails when the debit is inexact or smaller than the value, for example subtracting 15
        // from 10, where `debit` takes only 10.
        if (debit == null || debit.amount().compareTo(value) != 0) {
            throw new IllegalStateException("Dyson transfer amount cannot be subtracted exactly");
        }
        return debit.remaining();
    }

    static DysonStorageAmount sumForDisplay(Iterable<DysonStorageAmount> amounts) {
        AbsoluteInteger compact = new AbsoluteInteger();
        BigNumber sum = null;
        try {
            for (DysonStorageAmount amount : amounts) {
                // Compact amounts are added in the integer form and layered ones are added
                // separately; the two totals are merged only at the end.
                if (amount.integer != null) FluxMath8.addInPlace(compact, amount.integer);
                else {
                    if (sum == null) sum = new BigNumber(0L);
                    sum.add(amount.layered.deepCopy());
                }
            }
        }
        catch (IllegalArgumentException ignored) {
            // Compact overflow restarts the whole sum in `BigNumber` display form, so it can no
            // longer fail on size.
            BigNumber saturated = new BigNumber(0L);
            amounts.forEach(amount -> saturated.add(amount.displayNumber()));
            return layered(saturated);
        }
        return sum == null ? new DysonStorageAmount(compact, null) : layered(sum.add(FluxMath8.toBigNumber(compact)));
    }

    record Debit(DysonStorageAmount amount, DysonStorageAmount remaining) {}
}
