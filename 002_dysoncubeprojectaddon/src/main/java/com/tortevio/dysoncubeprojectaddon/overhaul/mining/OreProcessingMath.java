/*
 * Converts ore-processing upgrade levels into powers of ten and applies them to energy costs,
 * batch sizes, output amounts and Qi point bookkeeping on BigNumber values. Each upgrade level is
 * worth a factor of 10^8. upgradePower builds and caches that factor. applyPowerOfTen either
 * multiplies by it or divides by it, dividing by lowering the value's exponent through
 * subtractExponent. Results that must be whole are then floored or ceiled by roundToInteger, and
 * the minimum-level searches invert the forward formulas by testing candidate levels against them.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OreProcessingMath {
    /**
     * Level L yields the exponent 8L, so each level scales by 10^8; both minimum-level searches
     * divide by this same step.
     */
    private static final long QI_POWER_PER_LEVEL = 8L;
    /**
     * Replacing n points costs 10^(8n).
     */
    private static final long REPLACEMENT_POINT_COST_POWER = 8L;
    /**
     * roundToInteger only turns exponents within ±4096 into a BigDecimal scale; values above the
     * 1e4096 exponent level are returned unrounded.
     */
    private static final BigInteger SAFE_DECIMAL_SCALE = BigInteger.valueOf(4096L);
    private static final BigNumber EXACT_ROUNDING_BOUND = BigNumber.scientific("1", "4096");
    /**
     * Low 63 bits, the width of one exponent digit in subtractExponent.
     */
    private static final BigInteger EXPONENT_DIGIT_MASK = BigInteger.valueOf(Long.MAX_VALUE);
    private static final int UPGRADE_POWER_CACHE_LIMIT = 16;
    private static final int MAX_CACHED_UPGRADE_BITS = 262144;
    /**
     * Access-ordered (third argument true), so the first key is always the least recently used one
     * and is the one evicted; only touched inside the synchronized upgradePower.
     */
    private static final Map<BigInteger, UpgradePower> UPGRADE_POWERS = new LinkedHashMap<>(
            UPGRADE_POWER_CACHE_LIMIT, 0.75F, true);

    private OreProcessingMath() {}

    /**
     * Level-zero overload: no discount, so the cost is input times costPerOre rounded up.
     */
    public static BigNumber energyCost(BigNumber inputAmount, long costPerOre) {
        return energyCost(inputAmount, costPerOre, BigInteger.ZERO);
    }

    public static BigNumber outputAmount(BigNumber rawAmount, int resultCount) {
        return outputAmount(rawAmount, resultCount, BigInteger.ZERO);
    }

    /**
     * Cost is input × costPerOre divided by 10^(8·level), rounded up with a minimum of 1 for any
     * positive input; null or non-positive input or cost gives 0. Example: 3 ores at 50 each give
     * raw 150, costing 150 at level 0 but only 1 at level 1 because 150 < 10^8.
     */
    public static BigNumber energyCost(BigNumber inputAmount, long costPerOre, BigInteger energyUpgradeLevel) {
        if (inputAmount == null || inputAmount.signum() <= 0 || costPerOre <= 0L) {
            return new BigNumber(0L);
        }
        BigNumber raw = inputAmount.deepCopy().multiplySmallInteger(costPerOre);
        UpgradePower discount = upgradePower(energyUpgradeLevel);
        // A raw cost below the factor would come out fractional, so the division is skipped and
        // the minimum of 1 is charged.
        if (raw.compareTo(discount.multiplier()) < 0) {
            return BigNumber.valueOf(1L);
        }
        BigNumber discounted = applyPowerOfTen(raw, discount, true);
        return ceilToEnergyUnit(discounted);
    }

    /**
     * Inverse of energyCost: floor(floor(energy) × 10^(8·level) / costPerOre). Example: 250 energy
     * at 30 per ore and level 0 allows floor(250 / 30) = 8 ores.
     */
    public static BigNumber maxBatchByEnergy(BigNumber energy, long costPerOre,
            BigInteger energyUpgradeLevel) {
        if (energy == null || energy.signum() <= 0 || costPerOre <= 0L) {
            return new BigNumber(0L);
        }
        // Fractional energy is dropped first, so 0.9 funds nothing.
        BigNumber available = floorToInteger(energy);
        if (available.signum() <= 0) {
            return new BigNumber(0L);
        }
        BigNumber discounted = applyPowerOfTen(available, upgradePower(energyUpgradeLevel), false);
        return floorToInteger(discounted.divideSmallInteger(costPerOre));
    }

    public static BigNumber parallelCapacity(BigInteger parallelUpgradeLevel) {
        // The multiplier object is the one held in the cache, so callers get a copy; level L gives
        // 10^(8L).
        return upgradePower(parallelUpgradeLevel).multiplier().deepCopy();
    }

    public static BigNumber outputMultiplier(BigInteger outputUpgradeLevel) {
        return upgradePower(outputUpgradeLevel).multiplier().deepCopy();
    }

    /**
     * Discounted per-ore cost, left fractional: base 500 at level 1 gives 500 / 10^8 = 5e-6.
     */
    public static BigNumber energyCostPerOre(long baseCostPerOre, BigInteger energyUpgradeLevel) {
        if (baseCostPerOre <= 0L) {
            return new BigNumber(0L);
        }
        return applyPowerOfTen(BigNumber.valueOf(baseCostPerOre),
                upgradePower(energyUpgradeLevel), true);
    }

    /**
     * Ores processed per unit of energy, but only when one ore costs less than 1; otherwise 0.
     * Example: base 500 at level 1 gives floor(1 × 10^8 / 500) = 200000.
     */
    public static BigNumber energyUnitsPerFe(long baseCostPerOre, BigInteger energyUpgradeLevel) {
        if (baseCostPerOre <= 0L) {
            return new BigNumber(0L);
        }
        BigNumber costPerOre = energyCostPerOre(baseCostPerOre, energyUpgradeLevel);
        // Only defined when one processed ore costs less than 1 FE.
        if (costPerOre.compareTo(BigNumber.valueOf(1L)) >= 0) {
            return new BigNumber(0L);
        }
        return maxBatchByEnergy(BigNumber.valueOf(1L), baseCostPerOre, energyUpgradeLevel);
    }

    /**
     * Null or negative counts become zero and cost nothing; otherwise n points cost 10^(8n), so 2
     * points cost 1e16.
     */
    public static BigNumber replacementQiPointCost(BigInteger replacedPoints) {
        BigInteger points = nonNegative(replacedPoints);
        if (points.signum() == 0) {
            return new BigNumber(0L);
        }
        return BigNumber.scientific("1",
                points.multiply(BigInteger.valueOf(REPLACEMENT_POINT_COST_POWER)).toString());
    }

    public static boolean canAffordReplacementQiPoint(BigNumber available, BigInteger replacedPoints) {
        if (available == null || available.signum() < 0) return false;
        BigNumber cost = replacementQiPointCost(replacedPoints);
        // A zero cost is affordable even with zero energy, while a null or negative balance never
        // is.
        return cost.signum() == 0 || available.compareTo(cost) >= 0;
    }

    public static String replacementQiPointCostDisplay(BigInteger replacedPoints) {
        String display = replacementQiPointCost(replacedPoints).toScientificString();
        // Drops a trailing " FE" unit suffix from the scientific form when present.
        return display.endsWith(" FE") ? display.substring(0, display.length() - 3) : display;
    }

    /** Returns the energy after extraction, or null when not enough energy can be removed. */
    public static BigNumber energyAfterReplacementQiPurchase(BigNumber available, BigNumber cost) {
        if (available == null || cost == null || cost.signum() < 0
                || available.compareTo(cost) < 0) return null;
        BigNumber remaining = available.deepCopy();
        // Both sides are deepCopy results, and the remainder is returned only when exactly the
        // cost came out, so a short extraction also yields null.
        BigNumber extracted = remaining.extract(cost.deepCopy());
        return extracted.compareTo(cost) == 0 ? remaining : null;
    }

    public static BigInteger remainingPrimordialQiPoints(BigInteger primordialQi, BigInteger allocatedPoints) {
        // Inputs and result all clamp at zero: 10 Qi with 12 allocated leaves 0.
        return nonNegative(primordialQi).subtract(nonNegative(allocatedPoints)).max(BigInteger.ZERO);
    }

    public static BigInteger remainingUpgradePoints(BigInteger primordialQi, BigInteger replacementPoints,
            BigInteger allocatedPoints) {
        return nonNegative(primordialQi)
                .add(nonNegative(replacementPoints)).subtract(nonNegative(allocatedPoints)).max(BigInteger.ZERO);
    }

    /** Returns the remaining upgrade points beyond the remaining primordial Qi points. */
    public static BigInteger remainingPurchasedQiPoints(BigInteger primordialQi, BigInteger replacementPoints,
            BigInteger allocatedPoints) {
        // Example: 10 primordial, 5 replacement, 4 allocated leave 6 primordial and 11 total, so 5
        // purchased remain; with 12 allocated it is 0 and 3, so 3 remain.
        BigInteger trueQiRemaining = remainingPrimordialQiPoints(primordialQi, allocatedPoints);
        return remainingUpgradePoints(primordialQi, replacementPoints, allocatedPoints)
                .subtract(trueQiRemaining).max(BigInteger.ZERO);
    }

    /**
     * raw × resultCount × 10^(8·level), unrounded: 2 raw with 3 results at level 1 gives 6e8.
     */
    public static BigNumber outputAmount(BigNumber rawAmount, int resultCount,
            BigInteger outputUpgradeLevel) {
        if (rawAmount == null || rawAmount.signum() <= 0 || resultCount <= 0) {
            return new BigNumber(0L);
        }
        return rawAmount.deepCopy().multiplySmallInteger(resultCount)
                .multiply(upgradePower(outputUpgradeLevel).multiplier());
    }

    /**
     * Smallest level whose 10^(8L) capacity covers the batch: 5e8 needs 10^9, exponent 9, ceil(9 /
     * 8) = 2, while exactly 1e8 needs level 1. Null batches and batches of at most 1 need level 0.
     */
    public static BigInteger minimumParallelLevel(BigNumber requiredBatch) {
        if (requiredBatch == null || requiredBatch.compareTo(BigNumber.valueOf(1L)) <= 0) {
            return BigInteger.ZERO;
        }
        BigInteger exponent = minimumPowerOfTenExponent(requiredBatch);
        return ceilDivide(exponent, BigInteger.valueOf(QI_POWER_PER_LEVEL));
    }

    /**
     * Smallest level at which maxBatchByEnergy on the floored budget reaches the batch. The first
     * guess is ceil((magnitude of required energy − magnitude of budget) / 8), then it steps up
     * until enough and down while one less still suffices. Example: batch 1000, cost 10, energy 5:
     * required 10000, magnitudes 4 and 0, guess 1; level 1 allows 5e7, level 0 allows 0, so 1.
     */
    public static BigInteger minimumEnergyLevel(BigNumber requiredBatch, BigNumber availableEnergy,
            long costPerOre) {
        if (requiredBatch == null || requiredBatch.signum() <= 0
                || availableEnergy == null || availableEnergy.signum() <= 0 || costPerOre <= 0L) {
            return BigInteger.ZERO;
        }
        BigNumber energyBudget = floorToInteger(availableEnergy);
        if (energyBudget.signum() <= 0) {
            return BigInteger.ZERO;
        }
        BigNumber requiredEnergy = requiredBatch.deepCopy().multiplySmallInteger(costPerOre);
        if (requiredEnergy.compareTo(energyBudget) <= 0) {
            return BigInteger.ZERO;
        }
        BigInteger magnitudeDelta = decimalMagnitude(requiredEnergy)
                .subtract(decimalMagnitude(energyBudget));
        BigInteger candidate = ceilDivide(magnitudeDelta, BigInteger.valueOf(QI_POWER_PER_LEVEL))
                .max(BigInteger.ZERO);
        while (maxBatchByEnergy(energyBudget, costPerOre, candidate).compareTo(requiredBatch) < 0) {
            candidate = candidate.add(BigInteger.ONE);
        }
        while (candidate.signum() > 0 && maxBatchByEnergy(energyBudget, costPerOre,
                candidate.subtract(BigInteger.ONE)).compareTo(requiredBatch) >= 0) {
            candidate = candidate.subtract(BigInteger.ONE);
        }
        return candidate;
    }

    /**
     * Smallest k with 10^k ≥ value: the magnitude itself when the coefficient is exactly 1, else
     * one more; 1e9 gives 9 and 5e8 gives 9.
     */
    private static BigInteger minimumPowerOfTenExponent(BigNumber value) {
        BigDecimal coefficient = value.getCoefficient().abs();
        BigInteger decimalMagnitude = decimalMagnitude(value);
        return coefficient.stripTrailingZeros().compareTo(BigDecimal.ONE) == 0
                ? decimalMagnitude : decimalMagnitude.add(BigInteger.ONE);
    }

    /**
     * Floor of log10: the leading digit's place in the coefficient plus the exponent, e.g.
     * coefficient 2.5 (precision 2, scale 1) with exponent 3 gives 0 + 3 = 3.
     */
    private static BigInteger decimalMagnitude(BigNumber value) {
        BigDecimal coefficient = value.getCoefficient().abs();
        int wholeDigits = coefficient.precision() - coefficient.scale() - 1;
        return value.toBigIntegerExponent().add(BigInteger.valueOf(wholeDigits));
    }

    /**
     * Non-positive dividends give 0; otherwise (a + b − 1) / b, so 9 over 8 gives 2.
     */
    private static BigInteger ceilDivide(BigInteger dividend, BigInteger divisor) {
        if (dividend.signum() <= 0) return BigInteger.ZERO;
        return dividend.add(divisor).subtract(BigInteger.ONE).divide(divisor);
    }

    private static BigInteger upgradeExponent(BigInteger level) {
        BigInteger normalizedLevel = level == null ? BigInteger.ZERO : level.max(BigInteger.ZERO);
        return normalizedLevel.multiply(BigInteger.valueOf(QI_POWER_PER_LEVEL));
    }

    private record UpgradePower(BigInteger exponent, BigNumber multiplier) {}

    /**
     * Hits return the cached pair; misses compute 10^(8L) and insert it, first evicting the least
     * recently used entry once 16 are held. Synchronized because an access-ordered map reorders
     * itself even on get.
     */
    private static synchronized UpgradePower upgradePower(BigInteger level) {
        BigInteger normalized = nonNegative(level);
        UpgradePower cached = UPGRADE_POWERS.get(normalized);
        if (cached != null) return cached;
        BigInteger exponent = upgradeExponent(normalized);
        UpgradePower power = new UpgradePower(exponent, powerOfTen(exponent));
        // Very large levels are recalculated each time instead of being cached.
        if (normalized.bitLength() <= MAX_CACHED_UPGRADE_BITS) {
            if (UPGRADE_POWERS.size() >= UPGRADE_POWER_CACHE_LIMIT) {
                UPGRADE_POWERS.remove(UPGRADE_POWERS.keySet().iterator().next());
            }
            UPGRADE_POWERS.put(normalized, power);
        }
        return power;
    }

    private static BigNumber powerOfTen(BigInteger exponent) {
        // 24772608 = 6 tiles × 65536 digits × 63 bits, the room the exponent digit slots offer;
        // longer exponents take the scientific string route.
        if (exponent.bitLength() > 24772608L) {
            return BigNumber.scientific("1", exponent.toString());
        }
        BigNumber result = BigNumber.valueOf(1L);
        if (exponent.signum() == 0) return result;
        // Split the non-negative exponent into 63-bit digits in a single pass.
        byte[] magnitudeBytes = exponent.toByteArray();
        // Rounds up to whole 63-bit digits, so a 64-bit exponent needs 2.
        int digitCount = (exponent.bitLength() + 62) / 63;
        for (int digit = digitCount - 1; digit >= 0; digit--) {
            int startBit = digit * 63;
            // toByteArray is big-endian, so bit b sits b / 8 bytes from the end; digit 1 starts at
            // bit 63, 7 bytes from the end at offset 7.
            int byteIndex = magnitudeBytes.length - 1 - (startBit / Byte.SIZE);
            int bitOffset = startBit % Byte.SIZE;
            long value = 0L;
            int copiedBits = 0;
            while (copiedBits < 63 && byteIndex >= 0) {
                // Takes the rest of the current byte or the bits still missing, whichever is
                // fewer; later bytes are read from bit 0, and the loop stops at the array's start
                // for the top digit.
                int chunkBits = Math.min(Byte.SIZE - bitOffset, 63 - copiedBits);
                long mask = (1L << chunkBits) - 1L;
                long chunk = ((magnitudeBytes[byteIndex] & 0xFFL) >>> bitOffset) & mask;
                value |= chunk << copiedBits;
                copiedBits += chunkBits;
                byteIndex--;
                bitOffset = 0;
            }
            if (value != 0L) {
                // Digit d lands at index d mod 65536 of tile d / 65536; zero digits are not
                // written.
                setExponentDigit(result, digit / 65536,
                        digit % 65536, value);
            }
        }
        return result;
    }

    private static BigInteger nonNegative(BigInteger value) {
        return value == null ? BigInteger.ZERO : value.max(BigInteger.ZERO);
    }

    /**
     * Scales up (subtract false) or down by the factor. Downward, values at or above the factor's
     * exponent level get their exponent digits reduced in place; smaller ones get a BigInteger
     * exponent, which becomes a BigDecimal when negative, so 5e3 shifted down by 8 gives 5e-5.
     */
    private static BigNumber applyPowerOfTen(BigNumber value, UpgradePower discount, boolean subtract) {
        if (value == null || value.signum() <= 0) return new BigNumber(0L);
        if (discount.exponent().signum() == 0) {
            return value.deepCopy();
        }
        if (!subtract) return value.deepCopy().multiply(discount.multiplier());
        BigInteger shiftedExponent = discount.exponent();
        if (value.compareExponentLevel(discount.multiplier()) >= 0) {
            return subtractExponent(value, shiftedExponent);
        }
        BigInteger valueExponent = value.toBigIntegerExponent().subtract(shiftedExponent);
        BigDecimal coefficient = value.getCoefficient();
        if (valueExponent.signum() >= 0) {
            return BigNumber.scientific(coefficient.toPlainString(), valueExponent.toString());
        }
        // Exponents below the int range cannot be a BigDecimal scale and give 0.
        if (valueExponent.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0) {
            return new BigNumber(0L);
        }
        return BigNumber.fromBigDecimal(coefficient.scaleByPowerOfTen(valueExponent.intValueExact()));
    }

    /**
     * Lowers the copy's exponent by one through decrementExponent, then subtracts the remaining
     * shift − 1 as base-2^63 long subtraction over the exponent digits, looping until both the
     * subtrahend and the borrow are used up.
     */
    private static BigNumber subtractExponent(BigNumber value, BigInteger shiftedExponent) {
        BigNumber difference = value.deepCopy();
        difference.decrementExponent();
        BigInteger remaining = shiftedExponent.subtract(BigInteger.ONE);
        long borrow = 0L;
        int digit = 0;
        while (remaining.signum() > 0 || borrow != 0L) {
            int tile = digit / 65536;
            int index = digit % 65536;
            long current = exponentDigit(difference, tile, index);
            long subtrahend = remaining.and(EXPONENT_DIGIT_MASK).longValueExact();
            remaining = remaining.shiftRight(63);
            long result;
            if (borrow == 0L) {
                if (current >= subtrahend) {
                    result = current - subtrahend;
                } else {
                    // Borrowing adds 2^63, ordered as MAX_VALUE − difference + 1 so the long never
                    // overflows: 5 − 7 gives 2^63 − 2 with borrow 1.
                    result = Long.MAX_VALUE - (subtrahend - current) + 1L;
                    borrow = 1L;
                }
            } else if (current > subtrahend) {
                // A pending borrow takes one more; if the digit still covers it, the borrow is
                // repaid.
                result = current - subtrahend - 1L;
                borrow = 0L;
            } else {
                // Otherwise the digit wraps again and the borrow carries on: 2^63 + current −
                // subtrahend − 1.
                result = Long.MAX_VALUE - (subtrahend - current);
            }
            setExponentDigit(difference, tile, index, result);
            digit++;
        }
        return difference;
    }

    private static long exponentDigit(BigNumber value, int tile, int index) {
        // Tiles 0 to 5 map to six accessor families of 65536 digits each; any higher tile throws.
        return switch (tile) {
            case 0 -> value.getM(index);
            case 1 -> value.getK(index);
            case 2 -> value.getDigits(index);
            case 3 -> value.getMaxCounter(index);
            case 4 -> value.getMaxPlus1(index);
            case 5 -> value.getMaxPlus2(index);
            default -> throw new ArithmeticException("energy discount exceeds the exponent capacity");
        };
    }

    private static void setExponentDigit(BigNumber value, int tile, int index, long digit) {
        switch (tile) {
            case 0 -> value.setM(index, digit);
            case 1 -> value.setK(index, digit);
            case 2 -> value.setDigits(index, digit);
            case 3 -> value.setMaxCounter(index, digit);
            case 4 -> value.setMaxPlus1(index, digit);
            case 5 -> value.setMaxPlus2(index, digit);
            default -> throw new ArithmeticException("energy discount exceeds the exponent capacity");
        }
    }

    private static BigNumber floorToInteger(BigNumber value) {
        return roundToInteger(value, RoundingMode.FLOOR, false);
    }

    private static BigNumber ceilToEnergyUnit(BigNumber value) {
        return roundToInteger(value, RoundingMode.CEILING, true);
    }

    /**
     * Values above the 1e4096 level or with exponent over 4096 come back as copies; exponents
     * below −4096 give 0, or 1 when atLeastOne. Otherwise the coefficient is scaled into a
     * BigDecimal and rounded: 2.7 floors to 2, 0.3 ceils to 1.
     */
    private static BigNumber roundToInteger(BigNumber value, RoundingMode mode, boolean atLeastOne) {
        if (value == null || value.signum() <= 0) return new BigNumber(0L);
        if (value.compareExponentLevel(EXACT_ROUNDING_BOUND) > 0) {
            return value.deepCopy();
        }
        BigInteger exponent = value.toBigIntegerExponent();
        if (exponent.compareTo(SAFE_DECIMAL_SCALE) > 0) {
            // Values this large have no fractional part left to round.
            return value.deepCopy();
        }
        if (exponent.compareTo(SAFE_DECIMAL_SCALE.negate()) < 0) {
            return atLeastOne ? BigNumber.valueOf(1L) : new BigNumber(0L);
        }
        BigDecimal scaled = value.getCoefficient()
                .scaleByPowerOfTen(exponent.intValueExact())
                .setScale(0, mode);
        if (atLeastOne && scaled.signum() == 0) return BigNumber.valueOf(1L);
        return BigNumber.fromBigDecimal(scaled);
    }
}
