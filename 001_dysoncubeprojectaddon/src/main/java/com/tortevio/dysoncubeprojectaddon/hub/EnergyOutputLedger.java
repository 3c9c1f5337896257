/*
 * Gathers energy from an ordered list of Source callbacks, either for a direct extract or pushed
 * into one Sink, counting in units of rfPerEu RF and keeping leftovers in pendingRf. push
 * simulates the gather and the sink's intake, extracts for real, books the RF as pending and then
 * removes only what the sink took; every pendingRf change runs onChanged.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;

import sonar.fluxnetworks.api.energy.BigNumber;

final class EnergyOutputLedger {
    private static final BigInteger ACTIVE_RF_LIMIT = BigInteger.TEN.pow(60).subtract(BigInteger.ONE);
    private final Runnable onChanged;
    // RF already taken from the sources but not yet accepted by a sink; handed out first on later requests.
    private BigInteger pendingRf = BigInteger.ZERO;
    private boolean sending;

    EnergyOutputLedger(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    BigNumber extract(List<Source> sources, BigNumber max, int rfPerEu, boolean simulate) {
        // Any extract arriving while push runs, such as a sink calling back during receive, gets
        // zero.
        return sending ? BigNumber.valueOf(0) : extractAvailable(sources, max, rfPerEu, simulate);
    }

    private BigNumber extractAvailable(List<Source> sources, BigNumber max, int rfPerEu, boolean simulate) {
        if (max == null || max.signum() <= 0 || rfPerEu <= 0) return BigNumber.valueOf(0);
        final BigInteger rate = BigInteger.valueOf(rfPerEu);
        // Pending RF goes out first in whole units: pendingRf 10 at rfPerEu 4 gives 2, and really
        // taking those 2 subtracts 8, leaving 2 RF pending.
        final BigInteger fromPending = max.quoteBigInteger(pendingRf.divide(rate));
        final BigNumber result = BigNumber.valueOf(fromPending);
        if (!simulate && fromPending.signum() > 0) changePending(pendingRf.subtract(fromPending.multiply(rate)));

        for (Source source : sources) {
            final BigNumber request = max.deepCopy();
            if (!result.isZero() && request.extract(result).compareTo(result) != 0 || request.signum() <= 0) break;
            final BigNumber offered = source.extract(request, rfPerEu, true);
            // Offers that cannot be added to result within BigNumber precision are skipped; a real
            // extraction asks the source for exactly its simulated offer.
            if (offered.signum() <= 0 || !result.isZero() && !BigNumber.isWithinPrecision(result, offered)) continue;
            result.addEnergy(simulate ? offered : source.extract(offered, rfPerEu, false));
        }
        return result;
    }

    BigNumber push(List<Source> sources, Sink target, BigInteger maxFe, int rfPerEu) {
        if (sending || rfPerEu <= 0 || maxFe.signum() <= 0) return BigNumber.valueOf(0);
        final BigInteger rate = BigInteger.valueOf(rfPerEu);
        // Keeps maxFe times the rate below ten to the sixtieth.
        maxFe = maxFe.min(ACTIVE_RF_LIMIT.divide(rate));
        sending = true;
        try {
            final BigInteger quoted = extractAvailable(sources, BigNumber.valueOf(maxFe), rfPerEu, true)
                .quoteBigInteger(maxFe);
            if (quoted.signum() == 0) return BigNumber.valueOf(0);
            BigNumber first = target.receive(BigNumber.valueOf(quoted), true);
            BigInteger accepted = first == null ? BigInteger.ZERO : first.quoteBigInteger(quoted);
            if (accepted.signum() == 0) return BigNumber.valueOf(0);
            first = extractAvailable(sources, BigNumber.valueOf(accepted), rfPerEu, false);
            accepted = first.quoteBigInteger(accepted);
            if (accepted.signum() == 0) return BigNumber.valueOf(0);
            // Booking the RF as pending before receive means whatever the sink refuses stays here
            // and goes out first on later calls.
            changePending(pendingRf.add(accepted.multiply(rate)));
            first = target.receive(BigNumber.valueOf(accepted), false);
            accepted = first == null ? BigInteger.ZERO : first.quoteBigInteger(accepted);
            if (accepted.signum() > 0) changePending(pendingRf.subtract(accepted.multiply(rate)));
            return BigNumber.valueOf(accepted);
        } finally {
            // Resetting in finally stops an exception from leaving every later call returning
            // zero.
            sending = false;
        }
    }

    private void changePending(BigInteger value) {
        pendingRf = value;
        onChanged.run();
    }

    void write(NBTTagCompound tag) {
        if (pendingRf.signum() > 0) tag.func_74773_a("pendingRf", pendingRf.toByteArray());
    }

    void read(NBTTagCompound tag) {
        final byte[] value = tag.func_74770_j("pendingRf");
        // An empty array gives zero and a negative stored value is clamped to zero.
        pendingRf = value.length == 0 ? BigInteger.ZERO : new BigInteger(value).max(BigInteger.ZERO);
    }

    interface Source {
        BigNumber extract(BigNumber requested, int rfPerEu, boolean simulate);
    }

    interface Sink {
        BigNumber receive(BigNumber maximum, boolean simulate);
    }
}
