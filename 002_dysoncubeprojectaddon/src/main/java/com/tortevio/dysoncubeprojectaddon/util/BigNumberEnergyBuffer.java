/*
 * Keeps one arbitrary-size energy balance and moves energy in and out of it. Each addition or
 * subtraction of BigNumber values must round-trip exactly, and an operation that would not is
 * refused. receive and extract change the balance directly. push and the static transfer first
 * simulate the receiver, debit the source up front, then make the real call and settle against
 * what was actually taken. Committed changes run the onChanged callback, and save and load move
 * the balance to and from a CompoundTag under a caller-chosen key.
 */
package com.tortevio.dysoncubeprojectaddon.util;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class BigNumberEnergyBuffer {
    /**
     * Run after a committed change by receive, extract or push; simulated calls never run it.
     */
    private final Runnable onChanged;
    private BigNumber energy = new BigNumber(0L);

    public BigNumberEnergyBuffer(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    public BigNumber balance() {
        return this.energy.deepCopy();
    }

    public boolean isEmpty() {
        return this.energy.isZero();
    }

    public BigNumber receive(BigNumber amount, boolean simulate) {
        // Null, zero or negative amounts accept nothing and return zero.
        if (amount == null || amount.signum() <= 0) {
            return new BigNumber(0L);
        }

        BigNumber after = this.energy.deepCopy().add(amount.deepCopy());
        // The sum is kept only if it grew and both subtractions give back the inputs exactly.
        // Balance 10 plus 5 gives 15, and 15-10=5 and 15-5=10, so 5 is stored and returned. If any
        // check fails, nothing is stored and zero is returned, never a partial amount.
        if (after.compareTo(this.energy) <= 0
                || after.deepCopy().subtract(this.energy.deepCopy()).compareTo(amount) != 0
                || after.deepCopy().subtract(amount.deepCopy()).compareTo(this.energy) != 0) {
            return new BigNumber(0L);
        }

        if (!simulate) {
            this.energy = after;
            this.onChanged.run();
        }
        return amount.deepCopy();
    }

    public BigNumber extract(BigNumber maximum, boolean simulate) {
        if (maximum == null || maximum.signum() <= 0) {
            return new BigNumber(0L);
        }

        // The request is whatever quote returns for the balance and the maximum. measuredRemainder
        // then refuses it unless it is positive, no larger than the balance, and subtracts
        // exactly.
        BigNumber request = this.energy.quote(maximum.deepCopy());
        BigNumber after = measuredRemainder(this.energy, request);
        if (after == null) return new BigNumber(0L);
        if (!simulate) {
            this.energy = after;
            this.onChanged.run();
        }
        return request;
    }

    /**
     * Computes what extract would return for this balance and maximum without changing anything:
     * the quoted amount, or zero when it cannot be subtracted exactly.
     */
    public static BigNumber quoteDebit(BigNumber balance, BigNumber maximum) {
        BigNumber amount = balance.quote(maximum.deepCopy());
        return measuredRemainder(balance, amount) == null ? new BigNumber(0L) : amount;
    }

    /**
     * Feeds transfer with the live field as supplier and a setter as replacer. The debit callback
     * ignores its amount and only runs onChanged.
     */
    public BigNumber push(BigNumber maximum, BiFunction<BigNumber, Boolean, BigNumber> target) {
        return transfer(
                maximum,
                target,
                () -> this.energy,
                remaining -> this.energy = remaining,
                received -> this.onChanged.run()
        );
    }

    public void save(CompoundTag tag, String key) {
        // Only a nonzero balance goes through toTag; a zero balance takes the m_128473_ branch on
        // the key.
        if (!this.energy.isZero()) {
            tag.m_128365_(key, this.energy.toTag());
        } else {
            tag.m_128473_(key);
        }
    }

    public void load(CompoundTag tag, String key) {
        // Without a compound under key, the balance resets to zero and whatever was held before is
        // replaced.
        this.energy = tag.m_128425_(key, Tag.TAG_COMPOUND)
                ? BigNumber.fromTag(tag.m_128469_(key))
                : new BigNumber(0L);
    }

    /**
     * balance supplies the source amount, replace stores a new one, and recordDebit receives what
     * was consumed. A null maximum offers the whole balance.
     */
    public static BigNumber transfer(
            BigNumber maximum,
            BiFunction<BigNumber, Boolean, BigNumber> target,
            Supplier<BigNumber> balance,
            Consumer<BigNumber> replace,
            Consumer<BigNumber> recordDebit) {
        BigNumber initial = balance.get();
        BigNumber offered = maximum == null ? initial.deepCopy() : initial.quote(maximum.deepCopy());
        // Returns offered itself when it is zero or negative, before the receiver is ever called.
        if (offered.signum() <= 0) return offered;

        // The simulated call asks how much the receiver would take; null or non-positive means no
        // transfer.
        BigNumber accepted = target.apply(offered.deepCopy(), true);
        if (accepted == null || accepted.signum() <= 0) return new BigNumber(0L);

        // The balance is read again here so the debit is measured against its current value.
        BigNumber reserved = offered.quote(accepted.deepCopy());
        BigNumber before = balance.get();
        BigNumber after = measuredRemainder(before, reserved);
        if (after == null) return new BigNumber(0L);

        // Debit the source up front, then settle against what the receiver actually took.
        replace.accept(after.deepCopy());
        BigNumber consumed = reserved;
        try {
            BigNumber received = target.apply(reserved.deepCopy(), false);
            // A receipt below zero or above reserved is rejected. The throw leaves the up-front
            // debit in place, and the finally block reports reserved as consumed.
            if (received == null || received.signum() < 0 || received.compareTo(reserved) > 0) {
                throw new IllegalStateException(
                        "Energy receiver returned an invalid receipt");
            }

            // On a partial receipt the balance must still equal the debited value. If something
            // else changed it meanwhile, settling would overwrite that change, so the method
            // throws instead.
            if (received.compareTo(reserved) < 0) {
                BigNumber current = balance.get();
                if (current.compareTo(after) != 0) {
                    throw new IllegalStateException(
                            "Energy source changed during transfer");
                }
                // A zero receipt restores before. For example, with before 100, reserved 60 and
                // received 40, the balance settles to 60 when 100-40 subtracts exactly.
                BigNumber settled = received.isZero() ? before : settledRemainder(before, after, received);
                if (settled == null) {
                    throw new IllegalStateException(
                            "Energy receipt cannot be represented as a source debit");
                }
                replace.accept(settled);
            }
            consumed = received;
            return received.deepCopy();
        } finally {
            // This is a reference comparison: it fires when replace left a different object in
            // place or when a positive amount was consumed.
            if (balance.get() != before || consumed.signum() > 0) {
                recordDebit.accept(consumed);
            }
        }
    }

    /**
     * Returns before minus amount only if amount is positive and at most before, and the result is
     * non-negative, strictly below before and gives back amount when subtracted from before;
     * otherwise returns null.
     */
    private static BigNumber measuredRemainder(BigNumber before, BigNumber amount) {
        if (amount.signum() <= 0 || before.compareTo(amount) < 0) return null;
        BigNumber after = before.deepCopy().subtract(amount.deepCopy());
        if (after.signum() < 0 || after.compareTo(before) >= 0
                || before.deepCopy().subtract(after.deepCopy()).compareTo(amount) != 0) {
            return null;
        }
        return after;
    }

    /**
     * Looks for a remainder no lower than reservedBalance whose implied debit is at least the
     * receipt. It tries an exact subtraction first, then the plain difference, then that
     * difference lowered by one unit.
     */
    private static BigNumber settledRemainder(
            BigNumber before, BigNumber reservedBalance, BigNumber receipt) {
        BigNumber exact = measuredRemainder(before, receipt);
        if (exact != null) return exact;

        BigNumber calculated = before.deepCopy().subtract(receipt.deepCopy());
        if (calculated.compareTo(reservedBalance) >= 0
                && before.deepCopy().subtract(calculated.deepCopy()).compareTo(receipt) >= 0) {
            return calculated;
        }

        // Round the remainder down by one unit at the limit of the balance's precision.
        try {
            // position is the balance's exponent minus 59, floored at zero. An exponent of 100
            // gives 41, and any exponent below 59 gives 0.
            BigInteger position = before.toBigIntegerExponent()
                    .subtract(BigInteger.valueOf(59L))
                    .max(BigInteger.ZERO);
            BigNumber unit = BigNumber.scientific("1", position.toString());
            BigNumber rounded = calculated.deepCopy().subtract(unit);
            if (rounded.compareTo(reservedBalance) >= 0
                    && before.deepCopy().subtract(rounded.deepCopy()).compareTo(receipt) >= 0) {
                return rounded;
            }
        } catch (ArithmeticException unrepresentableExponent) {
            // An exponent that cannot be converted yields null, which transfer turns into an
            // IllegalStateException.
            return null;
        }
        return null;
    }
}
