/*
 * Splits upgrade points among three levels kept in a fixed order: parallel at index 0, output at 1
 * and energy at 2. Each public method first clamps null or negative levels and points to zero,
 * then returns a new three-element array of final levels. evenly raises the lowest levels toward
 * the others. maximizeOne puts every point on one named level. smart pays the parallel and energy
 * shortfalls that OreProcessingMath reports for the input, falls back to evenly when there is
 * nothing to plan for, and gives the rest to output.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;

public final class OreProcessingUpgradeAllocator {
    private OreProcessingUpgradeAllocator() {}

    /**
     * Each pass lifts every level tied at the minimum up to the next higher level while the budget
     * covers it, so at most two passes run before all levels are equal or the budget runs short.
     * Example: (1, 3, 3) with 5 points pays 2 to reach (3, 3, 3), then splits the last 3 into (4,
     * 4, 4).
     */
    public static BigInteger[] evenly(BigInteger parallel, BigInteger output, BigInteger energy, BigInteger points) {
        BigInteger[] levels = {validLevel(parallel), validLevel(output), validLevel(energy)};
        BigInteger budget = nonNegative(points);
        while (budget.signum() > 0) {
            BigInteger minimum = levels[0].min(levels[1]).min(levels[2]);
            int lowest = 0;
            // Becomes the smallest level above the minimum, or stays null when all three levels
            // are equal.
            BigInteger target = null;
            for (BigInteger level : levels) {
                if (level.equals(minimum)) {
                    lowest++;
                } else if (target == null || level.compareTo(target) < 0) {
                    target = level;
                }
            }
            if (target == null) {
                // All levels are equal, so the budget is shared and any remainder goes one point
                // each to the earliest indices: 4 points give +2, +1, +1.
                BigInteger[] division = budget.divideAndRemainder(BigInteger.valueOf(lowest));
                for (int i = 0; i < levels.length; i++) {
                    if (levels[i].equals(minimum)) {
                        levels[i] = levels[i].add(division[0]);
                        if (division[1].signum() > 0) {
                            levels[i] = levels[i].add(BigInteger.ONE);
                            division[1] = division[1].subtract(BigInteger.ONE);
                        }
                    }
                }
                break;
            }
            // Two levels at 0 with a target of 5 cost 10 points.
            BigInteger cost = target.subtract(minimum).multiply(BigInteger.valueOf(lowest));
            if (budget.compareTo(cost) >= 0) {
                for (int i = 0; i < levels.length; i++) if (levels[i].equals(minimum)) {
                    levels[i] = target;
                }
                budget = budget.subtract(cost);
            } else {
                // Too little to reach target, so the budget is split among the tied minimums with
                // the remainder going to the earliest index: (0, 0, 5) with 3 points ends as (2,
                // 1, 5).
                BigInteger[] division = budget.divideAndRemainder(BigInteger.valueOf(lowest));
                for (int i = 0; i < levels.length; i++) {
                    if (levels[i].equals(minimum)) {
                        levels[i] = levels[i].add(division[0]);
                        if (division[1].signum() > 0) {
                            levels[i] = levels[i].add(BigInteger.ONE);
                            division[1] = division[1].subtract(BigInteger.ONE);
                        }
                    }
                }
                break;
            }
        }
        return levels;
    }

    /**
     * An unknown name returns the clamped levels unchanged, and a null name makes the string
     * switch throw NullPointerException.
     */
    public static BigInteger[] maximizeOne(
            BigInteger parallel,
            BigInteger output,
            BigInteger energy,
            BigInteger points,
            String upgrade) {
        BigInteger[] levels = {validLevel(parallel), validLevel(output), validLevel(energy)};
        int index = switch (upgrade) {
            case "parallel" -> 0;
            case "output" -> 1;
            case "energy" -> 2;
            default -> -1;
        };
        if (index >= 0) {
            levels[index] = levels[index].add(nonNegative(points));
        }
        return levels;
    }

    public static BigInteger[] smart(
            BigInteger parallel,
            BigInteger output,
            BigInteger energy,
            BigInteger points,
            BigNumber input,
            BigNumber stored,
            long baseEnergy) {
        BigInteger[] current = {validLevel(parallel), validLevel(output), validLevel(energy)};
        // Falls back to an even split when input is missing or not positive, or when energy has a
        // per-unit cost but stored is missing or below one.
        if (input == null || input.signum() <= 0 || (baseEnergy > 0L && (stored == null
                || stored.compareTo(BigNumber.valueOf(1L)) < 0))) {
            return evenly(parallel, output, energy, points);
        }

        BigInteger budget = nonNegative(points);
        if (budget.signum() == 0) return current;
        BigInteger minimalParallel = OreProcessingMath.minimumParallelLevel(input);
        BigInteger requiredParallel = minimalParallel.subtract(current[0]).max(BigInteger.ZERO);
        BigInteger requiredEnergy = baseEnergy > 0L
           ? OreProcessingMath.minimumEnergyLevel(input, stored, baseEnergy)
              .subtract(current[2])
              .max(BigInteger.ZERO)
            : BigInteger.ZERO;
        // Only the combined shortfall is metered into parallel and energy, and anything beyond it
        // goes to output: 10 points with shortfalls of 3 and 2 meter 5 and give output 5.
        BigInteger metering = requiredParallel.add(requiredEnergy);
        BigInteger metered = budget.min(metering);
        BigInteger surplus = budget.subtract(metered);
        if (baseEnergy > 0L) {
            SmartSplit split = bestSplit(metered, current, input, stored, baseEnergy);
            current[0] = current[0].add(split.parallelAdd());
            current[2] = current[2].add(split.energyAdd());
        } else {
            // Without an energy cost requiredEnergy is zero, so metered never exceeds
            // requiredParallel.
            current[0] = current[0].add(metered.min(requiredParallel));
        }
        current[1] = current[1].add(surplus);
        return current;
    }

    /**
     * Binary-searches how many of the budget's points go to parallel, with the rest going to
     * energy. It looks for the smallest count at which parallel capacity reaches the
     * energy-limited batch, which works only if both capacities grow with their levels. It then
     * tries one point less and keeps that split only if its batch is strictly larger. A zero
     * budget skips the search.
     */
    private static SmartSplit bestSplit(
            BigInteger budget,
            BigInteger[] current,
            BigNumber input,
            BigNumber stored,
            long energy) {
        BigInteger low = BigInteger.ZERO;
        BigInteger high = budget;
        while (low.compareTo(high) < 0) {
            // Rounding down keeps middle below high, so low = middle + 1 always advances and the
            // loop ends.
            BigInteger middle = low.add(high).shiftRight(1);
            BigNumber parallelCapacity = OreProcessingMath.parallelCapacity(current[0].add(middle));
            BigNumber energyCapacity = OreProcessingMath.maxBatchByEnergy(
                    stored,
                    energy,
                    current[2].add(budget.subtract(middle)));
            if (parallelCapacity.compareTo(energyCapacity) >= 0) high = middle;
            else low = middle.add(BigInteger.ONE);
        }

        BigInteger bestParallelAdd = low;
        BigNumber bestBatch = batchAt(bestParallelAdd, budget, current, input, stored, energy);
        if (low.signum() > 0) {
            BigInteger before = low.subtract(BigInteger.ONE);
            BigNumber beforeBatch = batchAt(before, budget, current, input, stored, energy);
            if (beforeBatch.compareTo(bestBatch) > 0) {
                bestParallelAdd = before;
                bestBatch = beforeBatch;
            }
        }
        return new SmartSplit(bestParallelAdd, budget.subtract(bestParallelAdd), bestBatch);
    }

    /**
     * The batch for one split is the smallest of input, parallel capacity and energy capacity.
     */
    private static BigNumber batchAt(
            BigInteger parallelAdd,
            BigInteger budget,
            BigInteger[] current,
            BigNumber input,
            BigNumber stored,
            long energyPerOre) {
        BigNumber parallelCapacity = OreProcessingMath.parallelCapacity(current[0].add(parallelAdd));
        BigNumber energyCapacity = OreProcessingMath.maxBatchByEnergy(
                stored,
                energyPerOre,
                current[2].add(budget.subtract(parallelAdd)));
        return minimum(input, minimum(parallelCapacity, energyCapacity));
    }

    private static BigNumber minimum(BigNumber left, BigNumber right) {
        return left.compareTo(right) <= 0 ? left : right;
    }

    private static BigInteger nonNegative(BigInteger value) {
        return value == null ? BigInteger.ZERO : value.max(BigInteger.ZERO);
    }

    private static BigInteger validLevel(BigInteger value) {
        return value == null ? BigInteger.ZERO : value.max(BigInteger.ZERO);
    }

    /**
     * energyAdd is budget minus parallelAdd, so the two adds always use the whole budget.
     */
    private record SmartSplit(BigInteger parallelAdd, BigInteger energyAdd, BigNumber batch) {}
}
