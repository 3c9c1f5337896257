/*
 * Pays a requested FE amount from an ordered list of sources, each quoted for the amount still
 * outstanding. In simulate mode it returns how much the sources could cover. Otherwise it queues
 * each debit and runs them only if the whole request is covered, so a partial payment debits
 * nothing. For example, sources quoting 60 and 30 against a request of 100 simulate to 90, while a
 * real transfer returns 0 and leaves both sources unchanged.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyBuffer;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Balances a requested BigNumber FE amount across ordered buffer adapters without mutating any
 * storage until the complete amount is known to fit.
 */
public final class OreProcessingEnergy {
    private OreProcessingEnergy() {
    }

    public record Source(BigNumber balance, Consumer<BigNumber> debit) {
    }

    public static BigNumber transfer(BigNumber requested, List<Source> sources, boolean simulate) {
        BigNumber remaining = requested.deepCopy();
        List<Runnable> debits = new ArrayList<>();
        for (Source source : sources) {
            // The loop ends once the request is covered, so later sources are not quoted.
            if (remaining.signum() <= 0) break;
            BigNumber amount = BigNumberEnergyBuffer.quoteDebit(source.balance(), remaining);
            if (amount.signum() <= 0) continue;
            BigNumber after = remaining.deepCopy().subtract(amount.deepCopy());
            // A quote that does not reduce remaining by exactly its own amount is skipped, so paid
            // always equals the queued debits.
            if (remaining.deepCopy().subtract(after.deepCopy()).compareTo(amount) != 0) continue;
            remaining = after;
            // Debits are deferred as runnables so no source changes before the full request is
            // known to fit.
            if (!simulate) debits.add(() -> source.debit().accept(amount));
        }

        BigNumber paid = requested.deepCopy().subtract(remaining);
        if (simulate) return paid;
        // Any shortfall returns zero and the queued debits are dropped.
        if (remaining.signum() != 0) return new BigNumber(0L);
        debits.forEach(Runnable::run);
        // A fresh copy of the request is returned, so the caller cannot change it through the
        // result.
        return requested.deepCopy();
    }
}
