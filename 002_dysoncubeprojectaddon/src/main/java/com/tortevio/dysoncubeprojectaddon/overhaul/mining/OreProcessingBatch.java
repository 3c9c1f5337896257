/*
 * Settles an ordered list of ore entries against one shared parallel capacity, keeping every input
 * debit and product credit in local maps until the energy commit succeeds. Each public entry point
 * builds its limits from OreProcessingBatchTerms and passes them to settle as functions. Settle
 * quotes energy for the full capacity and shrinks the capacity if energy is short. It then walks
 * the entries, pays the cost of only what was processed, and writes both inventories back last. A
 * failed commit or an empty pass leaves both inventories as they were and reports "no_energy",
 * "no_ore" or "output_full".
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyBuffer;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Settles an ordered series of exact measured-ore consumption and output addition in memory, and
 * writes the balances back only after the energy cost has been committed.
 */
public final class OreProcessingBatch {
    private OreProcessingBatch() {
    }

    public static Result process(AbsoluteMiningInventory input, AbsoluteMiningInventory products,
                                 List<Entry> entries, long costPerOre,
                                 Function<BigNumber, BigNumber> quoteEnergy,
                                 Predicate<BigNumber> consumeEnergy) {
        OreProcessingBatchTerms terms =
                new OreProcessingBatchTerms(costPerOre, BigInteger.ZERO, BigInteger.ZERO,
                        BigInteger.ZERO);
        // The terms have all levels at zero, so the capacity comes from terms.parallelCapacity()
        // at level zero and the cost is the flat per-ore cost.
        return process(input, products, entries, terms.parallelCapacity(), terms, quoteEnergy,
                consumeEnergy);
    }

    /** Limits the batch to the smaller of the parallel capacity and the pending amount. */
    public static Result process(AbsoluteMiningInventory input, AbsoluteMiningInventory products,
                                 List<Entry> entries, OreProcessingBatchTerms terms,
                                 BigNumber pending, Function<BigNumber, BigNumber> quoteEnergy,
                                 Predicate<BigNumber> consumeEnergy) {
        // minimum returns its first argument on a tie, so with capacity 64 and pending 10 the
        // batch may take at most 10. A zero cost is treated as committed without calling
        // consumeEnergy.
        return settle(input, products, entries, minimum(terms.parallelCapacity(), pending),
                terms::energyCost, terms::maximumInput, terms::outputAmount, quoteEnergy,
                (cost, taken) -> cost.isZero() || consumeEnergy.test(cost));
    }

    /**
     * Quotes debits from the cell input and leaves the actual debit, together with the energy
     * cost, to {@code settleCell}.
     */
    public static Result processCell(OreProcessingCellInput input, AbsoluteMiningInventory products,
                                     List<Entry> entries, OreProcessingBatchTerms terms,
                                     BigNumber pending, Function<BigNumber, BigNumber> quoteEnergy,
                                     BiFunction<BigNumber, Map<ResourceLocation, BigNumber>, Boolean> settleCell) {
        // Null input sends settle down the cell branch, where cellQuote gives each debit and
        // settleCell receives the summed debits to apply itself.
        return settle(null, products, entries, minimum(terms.parallelCapacity(), pending),
                terms::energyCost, terms::maximumInput, terms::outputAmount, quoteEnergy,
                settleCell, input::quoteDebit);
    }

    /** Processes with a caller-supplied parallel capacity and a flat per-ore cost. */
    static Result process(AbsoluteMiningInventory input, AbsoluteMiningInventory products,
                          List<Entry> entries, BigNumber parallelCapacity, long costPerOre,
                          Function<BigNumber, BigNumber> quoteEnergy,
                          Predicate<BigNumber> consumeEnergy) {
        return process(input, products, entries, parallelCapacity,
                new OreProcessingBatchTerms(costPerOre, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO),
                quoteEnergy, consumeEnergy);
    }

    private static Result process(AbsoluteMiningInventory input, AbsoluteMiningInventory products,
                                  List<Entry> entries, BigNumber parallelCapacity,
                                  OreProcessingBatchTerms terms,
                                  Function<BigNumber, BigNumber> quoteEnergy,
                                  Predicate<BigNumber> consumeEnergy) {
        // This path caps capacity directly from maxBatchByEnergy rather than terms.maximumInput;
        // settle still clamps the result to parallelCapacity.
        return settle(input, products, entries, parallelCapacity, terms::energyCost,
                available -> OreProcessingMath.maxBatchByEnergy(available, terms.costPerInputFe(),
                        terms.energyLevel()),
                terms::outputAmount, quoteEnergy,
                (cost, taken) -> cost.isZero() || consumeEnergy.test(cost));
    }

    private static Result settle(AbsoluteMiningInventory input,
                                 AbsoluteMiningInventory products, List<Entry> entries,
                                 BigNumber parallelCapacity,
                                 Function<BigNumber, BigNumber> energyCost,
                                 Function<BigNumber, BigNumber> maximumInput,
                                 BiFunction<BigNumber, Integer, BigNumber> outputAmount,
                                 Function<BigNumber, BigNumber> quoteEnergy,
                                 BiFunction<BigNumber, Map<ResourceLocation, BigNumber>, Boolean> commit) {
        return settle(input, products, entries, parallelCapacity, energyCost, maximumInput,
                outputAmount, quoteEnergy, commit, null);
    }

    private static Result settle(AbsoluteMiningInventory input,
                                 AbsoluteMiningInventory products, List<Entry> entries,
                                 BigNumber parallelCapacity,
                                 Function<BigNumber, BigNumber> energyCost,
                                 Function<BigNumber, BigNumber> maximumInput,
                                 BiFunction<BigNumber, Integer, BigNumber> outputAmount,
                                 Function<BigNumber, BigNumber> quoteEnergy,
                                 BiFunction<BigNumber, Map<ResourceLocation, BigNumber>, Boolean> commit,
                                 BiFunction<ResourceLocation, BigNumber, BigNumber> cellQuote) {
        // The energy request is priced at the full capacity, before any entry is looked at.
        BigNumber request = energyCost.apply(parallelCapacity);
        BigNumber capacity = parallelCapacity.deepCopy();
        // A zero-cost request skips the quote entirely, so the capacity stays at parallelCapacity.
        if (request.signum() > 0) {
            BigNumber available = quoteEnergy.apply(request.deepCopy());
            if (available.compareTo(request) < 0) {
                // With capacity 100 and energy for only 40, capacity drops to 40 here.
                capacity = minimum(parallelCapacity, maximumInput.apply(available)).deepCopy();
            }
        }
        // Processed is reported as zero and energyCost as the unaffordable request, and no
        // inventory is read.
        if (capacity.signum() <= 0) return new Result(new BigNumber(0L), request, "no_energy");

        // These maps hold staged balances keyed by resource, so repeated entries for the same ore
        // or product see earlier debits and credits of this batch.
        Map<ResourceLocation, BigNumber> inputBalances = new LinkedHashMap<>();
        Map<ResourceLocation, BigNumber> productBalances = new LinkedHashMap<>();
        Map<ResourceLocation, BigNumber> taken = new LinkedHashMap<>();
        BigNumber processed = new BigNumber(0L);
        // This stays "no_ore" unless an output overflowed, and it is reported only when nothing at
        // all was processed.
        String blocked = "no_ore";
        for (Entry entry : entries) {
            if (capacity.signum() <= 0) break;
            ResourceLocation inputId = entry.inputId();
            // A null limit means the entry is bounded by the remaining capacity alone.
            BigNumber permitted = entry.limit() == null ? capacity
                    : minimum(capacity, entry.limit());
            BigNumber original = null;
            BigNumber debit;
            if (input != null) {
                // The staged balance takes precedence over the inventory, so a second entry for
                // the same ore cannot debit amounts already taken.
                original = inputBalances.get(inputId);
                if (original == null) original = input.getItemAmount(inputId);
                debit = BigNumberEnergyBuffer.quoteDebit(original, permitted);
            } else {
                // No staged cell balance is kept, so each cell resource is quoted at most once per
                // batch.
                if (taken.containsKey(inputId)) continue;
                debit = cellQuote.apply(inputId, permitted);
            }
            // A quote that is not positive, or that exceeds what this entry may take, drops the
            // entry without changing any state.
            if (debit.signum() <= 0 || debit.compareTo(permitted) > 0) continue;
            BigNumber nextProcessed = measuredAddition(processed, debit);
            if (nextProcessed == null) continue;
            ItemStack output = entry.output();
            if (output.m_41619_()) continue;
            ResourceLocation outputId = BuiltInRegistries.f_257033_.m_7981_(output.m_41720_());
            BigNumber previousProduct = productBalances.get(outputId);
            if (previousProduct == null) previousProduct = products.getItemAmount(outputId);
            // The credit is checked with measuredAddition, so a product balance that cannot grow
            // exactly blocks this entry but not later ones.
            BigNumber credited = measuredAddition(previousProduct,
                    outputAmount.apply(debit, output.m_41613_()));
            if (credited == null) {
                blocked = "output_full";
                continue;
            }
            // Subtracting and then reversing must return exactly the debit, so capacity falls by
            // the same amount that is recorded as taken.
            BigNumber nextCapacity = capacity.deepCopy().subtract(debit.deepCopy());
            if (capacity.deepCopy().subtract(nextCapacity.deepCopy()).compareTo(debit) != 0) continue;

            // Only the inventory path stages a new input balance; the cell path tracks its debits
            // in taken alone.
            if (original != null) {
                inputBalances.put(inputId, original.deepCopy().subtract(debit.deepCopy()));
            }
            taken.merge(inputId, debit.deepCopy(), BigNumber::add);
            productBalances.put(outputId, credited);
            processed = nextProcessed;
            capacity = nextCapacity;
        }
        // Nothing was committed, so the reason is returned with zero cost and inventories are
        // untouched.
        if (processed.signum() <= 0) return new Result(processed, new BigNumber(0L), blocked);

        // Cost is priced on what was actually processed, so capacity 100 with 40 processed pays
        // for 40, not 100.
        BigNumber cost = energyCost.apply(processed);
        // A refused commit returns before either replaceItemBalances call, which discards all
        // staged debits and credits.
        if (!commit.apply(cost.deepCopy(), Map.copyOf(taken))) {
            return new Result(new BigNumber(0L), cost, "no_energy");
        }
        // Only resources that an entry touched are present in the staged maps passed here.
        if (input != null) input.replaceItemBalances(inputBalances);
        products.replaceItemBalances(productBalances);
        return new Result(processed, cost, "processed", Map.copyOf(taken));
    }

    /**
     * Returns null unless the sum gives back each operand exactly when the other is subtracted;
     * callers treat null as an addition that does not fit.
     */
    private static BigNumber measuredAddition(BigNumber balance, BigNumber amount) {
        BigNumber after = balance.deepCopy().add(amount.deepCopy());
        if (after.deepCopy().subtract(balance.deepCopy()).compareTo(amount) != 0
                || after.deepCopy().subtract(amount.deepCopy()).compareTo(balance) != 0) {
            return null;
        }
        return after;
    }

    private static BigNumber minimum(BigNumber first, BigNumber second) {
        // On equal values the first argument is returned.
        return first.compareTo(second) <= 0 ? first : second;
    }

    public record Entry(ResourceLocation inputId, ItemStack output, BigNumber limit) {
        public Entry(ResourceLocation inputId, ItemStack output) {
            this(inputId, output, null);
        }
    }

    /**
     * Results that are not "processed" carry an empty taken map.
     */
    public record Result(BigNumber processed, BigNumber energyCost, String status,
                         Map<ResourceLocation, BigNumber> taken) {
        public Result(BigNumber processed, BigNumber energyCost, String status) {
            this(processed, energyCost, status, Map.of());
        }
    }
}
