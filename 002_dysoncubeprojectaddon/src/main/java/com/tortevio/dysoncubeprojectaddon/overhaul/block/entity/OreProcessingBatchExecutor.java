/*
 * Runs one ore-processing batch as all or nothing. It records each input's starting amount,
 * extracts every requested input exactly, and then charges energy for the total. Every input is
 * reset to its recorded amount if extraction falls short, energy is refused or anything throws.
 * Once beginBatch returns, endBatch runs in every outcome. If endBatch fails after success, the
 * inputs are restored and its exception is thrown; if it fails after an earlier failure, it is
 * attached as suppressed.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputInventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

final class OreProcessingBatchExecutor {
    private OreProcessingBatchExecutor() {
    }

    static Result execute(
            OreProcessingInputInventory inventory,
            List<OreProcessingHubBlockEntity.PlanEntry> requested,
            Function<BigNumber, BigNumber> costFor,
            EnergyConsumer energy
    ) {
        var originals = new LinkedHashMap<ResourceLocation, BigNumber>();
        Throwable failure = null;
        inventory.beginBatch();
        try {
            for (var entry : requested) {
                // All readings come before any extraction; putIfAbsent keeps one entry per input
                // id.
                originals.putIfAbsent(entry.inputId(), inventory.getItemAmount(entry.inputId()));
            }
            return executeBatch(inventory, requested, costFor, energy, originals);
        } catch (RuntimeException | Error exception) {
            failure = exception;
            // A failed restore is attached to the first exception, so the first cause is what
            // propagates.
            try {
                restore(inventory, originals);
            } catch (RuntimeException | Error restoreFailure) {
                if (restoreFailure != failure) {
                    failure.addSuppressed(restoreFailure);
                }
            }
            throw exception;
        } finally {
            try {
                inventory.endBatch();
            } catch (RuntimeException | Error persistenceFailure) {
                if (failure == null) {
                    // Roll the inputs back if ending the batch failed after a successful run.
                    try {
                        restore(inventory, originals);
                    } catch (RuntimeException | Error restoreFailure) {
                        if (restoreFailure != persistenceFailure) {
                            persistenceFailure.addSuppressed(restoreFailure);
                        }
                    }
                    throw persistenceFailure;
                }
                if (persistenceFailure != failure) {
                    failure.addSuppressed(persistenceFailure);
                }
            }
        }
    }

    /**
     * A short removal restores all inputs and reports rolledBack and inputUnavailable. A zero
     * total returns an uncommitted result without restoring. Otherwise costFor prices the summed
     * amount once, and if energy is refused the inputs are restored and the cost is returned with
     * rolledBack set.
     */
    private static Result executeBatch(
            OreProcessingInputInventory inventory,
            List<OreProcessingHubBlockEntity.PlanEntry> requested,
            Function<BigNumber, BigNumber> costFor,
            EnergyConsumer energy,
            Map<ResourceLocation, BigNumber> originals
    ) {
        var extracted = new ArrayList<OreProcessingHubBlockEntity.PlanEntry>();
        var amount = new BigNumber(0L);
        for (var entry : requested) {
            var removed = inventory.extractItemExact(entry.inputId(), entry.inputAmount(), false);
            if (removed.compareTo(entry.inputAmount()) != 0) {
                if (removed.signum() > 0) {
                    extracted.add(new OreProcessingHubBlockEntity.PlanEntry(entry.inputId(), removed, entry.output()));
                }
                restore(inventory, originals);
                return new Result(false, true, true, new BigNumber(0L), List.of());
            }
            extracted.add(new OreProcessingHubBlockEntity.PlanEntry(entry.inputId(), removed, entry.output()));
            amount.add(removed.deepCopy());
        }
        if (amount.signum() <= 0) {
            return new Result(false, false, false, new BigNumber(0L), List.of());
        }
        // Copies go to the callbacks so they cannot alter the total or the reported cost.
        var cost = costFor.apply(amount.deepCopy());
        if (!energy.consume(cost.deepCopy())) {
            restore(inventory, originals);
            return new Result(false, true, false, cost, List.of());
        }
        return new Result(true, false, false, cost, List.copyOf(extracted));
    }

    private static void restore(OreProcessingInputInventory inventory, Map<ResourceLocation, BigNumber> originals) {
        if (!inventory.restoreItems(originals)) {
            throw new IllegalStateException("Unable to restore ore processing inputs");
        }
    }

    @FunctionalInterface
    interface EnergyConsumer {
        boolean consume(BigNumber energy);
    }

    /**
     * committed is true only when every input stayed extracted and energy was paid; entries then
     * hold the exact amounts taken.
     */
    record Result(
            boolean committed,
            boolean rolledBack,
            boolean inputUnavailable,
            BigNumber energyCost,
            List<OreProcessingHubBlockEntity.PlanEntry> entries
    ) {
    }
}
