/*
 * Moves energy from a big-number source into one target per call, trying in order a big-number
 * target, a Flux Networks long target, then a Forge int target. Every path first simulates what
 * the source can give and what the target will take, then really extracts that amount and really
 * delivers it. Any extracted energy the target did not accept goes back through the caller's
 * refund consumer. The refund runs in a finally block even when delivery throws, and a refund
 * failure is then attached to the delivery failure as suppressed.
 */
package com.tortevio.dysoncubeprojectaddon.util;

import java.util.function.Consumer;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public final class BigNumberEnergyTransfer {

    private BigNumberEnergyTransfer() {}

    public static BigNumber available(IBigNumberEnergyStorage source, BigNumber maximum) {
        // Returns zero for a missing or non-extracting source and for a null or non-positive
        // maximum.
        if (source == null || !source.canExtract() || maximum == null || maximum.signum() <= 0) {
            return new BigNumber(0L);
        }
        // The extraction is simulated, so nothing leaves the source, and the simulation receives a
        // copy so the caller's maximum is not passed on.
        return clamp(source.extractEnergy(maximum.deepCopy(), true), maximum);
    }

    public static BigNumber push(IBigNumberEnergyStorage source,
            IBigNumberEnergyStorage bigTarget,
            IFNEnergyStorage fluxTarget,
            IEnergyStorage forgeTarget,
            long legacyForgeTickLimit,
            Consumer<BigNumber> refund) {
        if (source == null || !source.canExtract()) {
            return new BigNumber(0L);
        }

        // A receiving big-number target takes priority, and the other targets are then never
        // tried. This path ignores legacyForgeTickLimit and offers up to the source's whole stored
        // energy.
        if (bigTarget != null && bigTarget.canReceive()) {
            BigNumber requested = available(source, source.getEnergyStored());
            if (requested.isEmpty()) {
                return requested;
            }

            // Reception is simulated first to learn how much the target will take before anything
            // is removed from the source.
            BigNumber simulated = clamp(bigTarget.receiveEnergy(requested.deepCopy(), true), requested);
            if (simulated.isEmpty()) {
                return simulated;
            }

            // The source may give less than simulated, so delivery below uses what was actually
            // extracted.
            BigNumber extracted = source.extractEnergy(simulated, false);
            if (extracted == null || extracted.signum() <= 0) {
                return new BigNumber(0L);
            }

            // Starts at zero so that, if delivery throws, the refund in finally returns everything
            // that was extracted.
            BigNumber accepted = new BigNumber(0L);
            Throwable failure = null;
            try {
                accepted = clamp(bigTarget.receiveEnergy(extracted.deepCopy(), false), extracted);
                return accepted.deepCopy();
            } catch (RuntimeException | Error error) {
                failure = error;
                throw error;
            } finally {
                // Runs whether the method returns or throws; passing the failure lets refund
                // errors be attached to it rather than replace it.
                refund(extracted, accepted, refund, failure);
            }
        }

        // Both legacy paths need a positive per-tick limit; zero or a negative limit moves
        // nothing.
        if (legacyForgeTickLimit <= 0) {
            return new BigNumber(0L);
        }

        if (fluxTarget != null && fluxTarget.canReceive()) {
            // Example: with a limit of 1000 and a source able to give 600, requested is 600. If
            // the target would take 400, 400 is extracted, and if it then accepts 350, 50 is
            // refunded.
            long requested = quoteLong(source.extractEnergy(BigNumber.valueOf(legacyForgeTickLimit), true),
                    legacyForgeTickLimit);
            if (requested <= 0) {
                return new BigNumber(0L);
            }

            long simulated = Math.max(0L, Math.min(requested, fluxTarget.receiveEnergyL(requested, true)));
            if (simulated <= 0) {
                return new BigNumber(0L);
            }

            BigNumber extracted = source.extractEnergy(BigNumber.valueOf(simulated), false);
            // Caps the committed amount at simulated, even if the source returned more.
            long committed = quoteLong(extracted, simulated);
            BigNumber accepted = new BigNumber(0L);
            Throwable failure = null;
            try {
                accepted = BigNumber.valueOf(Math.max(0L, Math.min(committed, fluxTarget.receiveEnergyL(committed, false))));
                return accepted.deepCopy();
            } catch (RuntimeException | Error error) {
                failure = error;
                throw error;
            } finally {
                refund(extracted, accepted, refund, failure);
            }
        }

        if (forgeTarget == null || !forgeTarget.canReceive()) {
            return new BigNumber(0L);
        }

        // The Forge API uses int, so the limit is capped before the cast; for example,
        // 5,000,000,000 becomes 2,147,483,647.
        int legacyLimit = (int) Math.min(Integer.MAX_VALUE, legacyForgeTickLimit);
        // The cast cannot overflow because quoteLong returns at most legacyLimit.
        int requested = (int) quoteLong(source.extractEnergy(BigNumber.valueOf(legacyLimit), true), legacyLimit);
        if (requested <= 0) {
            return new BigNumber(0L);
        }

        int simulated = Math.max(0, Math.min(requested, forgeTarget.receiveEnergy(requested, true)));
        if (simulated <= 0) {
            return new BigNumber(0L);
        }

        BigNumber extracted = source.extractEnergy(BigNumber.valueOf(simulated), false);
        // Bounded by simulated, which is an int, so this cast also cannot overflow.
        int committed = (int) quoteLong(extracted, simulated);
        BigNumber accepted = new BigNumber(0L);
        Throwable failure = null;
        try {
            accepted = BigNumber.valueOf(Math.max(0, Math.min(committed, forgeTarget.receiveEnergy(committed, false))));
            return accepted.deepCopy();
        } catch (RuntimeException | Error error) {
            failure = error;
            throw error;
        } finally {
            refund(extracted, accepted, refund, failure);
        }
    }

    private static BigNumber clamp(BigNumber amount, BigNumber maximum) {
        // A null or non-positive amount becomes zero; otherwise the result comes from quote on
        // maximum with a copy of amount.
        return amount == null || amount.signum() <= 0 ? new BigNumber(0L) : maximum.quote(amount.deepCopy());
    }

    private static long quoteLong(BigNumber amount, long maximum) {
        if (amount == null || amount.signum() <= 0) {
            return 0L;
        }
        // The amount is read as a long only when it is below maximum, so the value fits in a long.
        return amount.compareTo(BigNumber.valueOf(maximum)) >= 0 ? maximum
                : Math.max(0L, Math.min(maximum, amount.getEnergyStoredLong()));
    }

    private static void refund(BigNumber extracted,
            BigNumber accepted,
            Consumer<BigNumber> refund,
            Throwable transferFailure) {
        try {
            // Works on copies so the arithmetic leaves extracted and accepted untouched; only a
            // positive remainder is refunded.
            BigNumber remainder = extracted.deepCopy().subtract(accepted.deepCopy());
            if (remainder.signum() > 0) {
                refund.accept(remainder);
            }
        } catch (RuntimeException | Error refundFailure) {
            // When the transfer itself succeeded, the refund failure is the one propagated.
            if (transferFailure == null) {
                throw refundFailure;
            }
            // Otherwise the transfer failure is already being thrown, so the refund error is only
            // recorded on it; the identity check avoids suppressing an exception into itself,
            // which Throwable rejects.
            if (transferFailure != refundFailure) {
                transferFailure.addSuppressed(refundFailure);
            }
        }
    }
}
