/*
 * Tracks upgrade points spent on three tracks plus extra points bought, and turns them into powers
 * of ten that act as caps and multipliers. The free pool is the caller's qi plus purchased points
 * minus all spent points, and allocate, allocateEvenly and allocateSmartly draw from it. Track 0
 * caps parallel input through parallelLimit, track 1 multiplies output in output, and track 2
 * divides energy in energyCost and maximumInput. Each point is a factor of 10^8, capped by
 * limitedPower or refused by power once the exponent passes 109999. State round-trips through save
 * and load as NBT byte arrays.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import java.math.BigInteger;

import net.minecraft.nbt.NBTTagCompound;

final class LinkedProcessingUpgrades {
    /**
     * Each point adds 8 to the decimal exponent, so level n means 10^(8n).
     */
    private static final BigInteger EXPONENT_PER_POINT = BigInteger.valueOf(8);
    /**
     * Largest exponent power will build, so purchaseCost and output give null once a level reaches
     * 13750 (8 * 13750 = 110000), while 13749 still works.
     */
    private static final int MAX_EXPONENT = 109999;
    /**
     * Index 0 is parallel, 1 output and 2 energy discount, going by how the methods below read
     * them.
     */
    private final BigInteger[] levels = new BigInteger[]
            {BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO};
    private BigInteger purchased = BigInteger.ZERO;

    /**
     * Clamped at zero, so if qi drops below what was spent the pool reads empty rather than
     * negative.
     */
    BigInteger available(BigInteger qi) {
        return qi.add(purchased).subtract(levels[0]).subtract(levels[1]).subtract(levels[2])
                .max(BigInteger.ZERO);
    }

    /**
     * With all set the whole free pool goes into the track, otherwise one point; an index outside
     * 0..2 or an empty pool returns false and changes nothing.
     */
    boolean allocate(int target, BigInteger qi, boolean all) {
        if (target < 0 || target >= levels.length) return false;
        BigInteger available = available(qi);
        if (available.signum() == 0) return false;
        levels[target] = levels[target].add(all ? available : BigInteger.ONE);
        return true;
    }

    BigInteger purchased() { return purchased; }

    BigInteger level(int target) { return levels[target]; }

    BigInteger allocated() { return levels[0].add(levels[1]).add(levels[2]); }

    void purchase() { purchased = purchased.add(BigInteger.ONE); }

    /**
     * The first purchase is free, and after that the cost is 10^(8*purchased), for example 10^16
     * for the third point.
     */
    BigInteger purchaseCost() { return purchased.signum() == 0 ? BigInteger.ZERO : power(purchased); }

    /**
     * Fills the lowest tracks first: each pass raises every track sitting at the minimum toward
     * the next higher level, then splits what remains.
     */
    boolean allocateEvenly(BigInteger qi) {
        BigInteger available = available(qi);
        if (available.signum() == 0) return false;
        // With levels 2,5,5 and 4 free, the first pass gives track 0 three points (5,5,5), and the
        // second splits the last point so the result is 6,5,5.
        while (available.signum() > 0) {
            BigInteger floor = levels[0].min(levels[1]).min(levels[2]);
            BigInteger second = null;
            int count = 0;
            for (BigInteger level : levels) {
                if (level.equals(floor)) count++;
                else if (second == null || level.compareTo(second) < 0) second = level;
            }
            BigInteger group = BigInteger.valueOf(count);
            // The amount is capped at the gap to the next level times the number of tied tracks,
            // so the lowest tracks never overtake that level in one pass.
            BigInteger amount = second == null ? available : available.min(second.subtract(floor).multiply(group));
            BigInteger[] divided = amount.divideAndRemainder(group);
            // The remainder is below the count of tied tracks, so at most 2, and intValueExact
            // cannot throw.
            int extra = divided[1].intValueExact();
            for (int i = 0; i < levels.length; i++) {
                if (levels[i].equals(floor)) {
                    // extra-- hands the remainder out one point at a time to the tied tracks in
                    // index order.
                    levels[i] = floor.add(divided[0]).add(extra-- > 0 ? BigInteger.ONE : BigInteger.ZERO);
                }
            }
            available = available.subtract(amount);
        }
        return true;
    }

    /**
     * Splits points between parallel (track 0) and discount (track 2) so that neither one limits
     * throughput, spending only what reaching maximum on both needs, and any other free points go
     * to output (track 1).
     */
    boolean allocateSmartly(BigInteger qi, BigInteger maximum, BigInteger energyBudget, long energyPerInput) {
        if (maximum.signum() <= 0 || energyBudget.signum() <= 0) return allocateEvenly(qi);
        BigInteger available = available(qi);
        if (available.signum() == 0) return false;

        BigInteger energyCost = maximum.multiply(BigInteger.valueOf(energyPerInput));
        // Ceiling of energyCost / energyBudget, the discount at which the budget powers a full
        // batch of maximum inputs.
        BigInteger smallestDiscount = energyCost.add(energyBudget).subtract(BigInteger.ONE).divide(energyBudget);
        BigInteger minimumParallel = requiredPoints(maximum).subtract(levels[0]).max(BigInteger.ZERO);
        BigInteger minimumProcess = requiredPoints(smallestDiscount).subtract(levels[2]).max(BigInteger.ZERO);
        BigInteger usable = available.min(minimumParallel.add(minimumProcess));

        // With no energy per input the discount is useless, so all usable points go to parallel,
        // and low == high skips the search and its division.
        BigInteger low = energyPerInput == 0L ? usable : BigInteger.ZERO;
        BigInteger high = usable;
        // Binary search for the fewest parallel points at which the parallel cap reaches the
        // energy capacity left over; the first rises and the second falls as mid grows.
        while (low.compareTo(high) < 0) {
            BigInteger mid = low.add(high).shiftRight(1);
            BigInteger parallel = limitedPower(levels[0].add(mid), maximum);
            BigInteger discount = limitedPower(levels[2].add(usable.subtract(mid)), energyCost);
            BigInteger energyCapacity = energyBudget.multiply(discount).divide(BigInteger.valueOf(energyPerInput));
            if (parallel.compareTo(energyCapacity) >= 0) {
                high = mid;
            } else {
                low = mid.add(BigInteger.ONE);
            }
        }
        // The crossover can overshoot by one, so one fewer parallel point is kept when the smaller
        // of the two capacities is then higher.
        if (energyPerInput != 0L && low.signum() > 0
                && smartCapacity(low.subtract(BigInteger.ONE), usable, maximum, energyBudget, energyPerInput)
                .compareTo(smartCapacity(low, usable, maximum, energyBudget, energyPerInput)) > 0) {
            low = low.subtract(BigInteger.ONE);
        }

        levels[0] = levels[0].add(low);
        levels[2] = levels[2].add(usable.subtract(low));
        levels[1] = levels[1].add(available.subtract(usable));
        return true;
    }

    /**
     * Throughput for one split, the smaller of the parallel cap and the inputs the budget can
     * power.
     */
    private BigInteger smartCapacity(BigInteger parallelPoints, BigInteger usable, BigInteger maximum,
            BigInteger energyBudget, long energyPerInput) {
        BigInteger parallelCapacity = limitedPower(levels[0].add(parallelPoints), maximum);
        BigInteger discount = limitedPower(levels[2].add(usable.subtract(parallelPoints)),
                maximum.multiply(BigInteger.valueOf(energyPerInput)));
        BigInteger energyCapacity = energyBudget.multiply(discount).divide(BigInteger.valueOf(energyPerInput));
        return parallelCapacity.min(energyCapacity);
    }

    /**
     * The digit count of value-1 is the smallest e with 10^e >= value, rounded up to whole points
     * of 8. So 1000 needs 1 point and 10^9 needs 2, while values of 1 or less need none.
     */
    private static BigInteger requiredPoints(BigInteger value) {
        int exponent = value.subtract(BigInteger.ONE).toString().length();
        return value.compareTo(BigInteger.ONE) <= 0 ? BigInteger.ZERO :
                BigInteger.valueOf((exponent + 7L) / 8L);
    }

    BigInteger parallelLimit(BigInteger maximum) {
        return limitedPower(levels[0], maximum);
    }

    /**
     * Energy times the discount, divided by the energy per input and capped at maximum.
     */
    BigInteger maximumInput(BigInteger energy, long energyPerInput, BigInteger maximum) {
        if (energyPerInput == 0L) return maximum;
        if (energy.signum() == 0) return BigInteger.ZERO;
        BigInteger processCost = maximum.multiply(BigInteger.valueOf(energyPerInput));
        BigInteger multiplier = limitedPower(levels[2], processCost);
        return energy.multiply(multiplier).divide(BigInteger.valueOf(energyPerInput)).min(maximum);
    }

    /**
     * Ceiling division, so any positive cost is at least 1: 3 inputs at 100 cost 300 with no
     * points, and 1 with one point, because the discount is capped at 300.
     */
    BigInteger energyCost(BigInteger amount, long energyPerInput) {
        BigInteger base = amount.multiply(BigInteger.valueOf(energyPerInput));
        if (base.signum() == 0) return BigInteger.ZERO;
        BigInteger multiplier = limitedPower(levels[2], base);
        return base.add(multiplier).subtract(BigInteger.ONE).divide(multiplier);
    }

    /**
     * Null once the output multiplier passes the exponent limit, so callers must check.
     */
    BigInteger output(BigInteger amount, int outputPerInput) {
        BigInteger power = power(levels[1]);
        if (power == null) return null;
        return amount.multiply(BigInteger.valueOf(outputPerInput)).multiply(power);
    }

    /**
     * A number with d digits is below 10^d, so once the exponent reaches d the result is maximum
     * and no power is built; this also keeps the exponent within int range. For maximum 64, level
     * 1 gives 64 and level 0 gives 1.
     */
    private static BigInteger limitedPower(BigInteger level, BigInteger maximum) {
        BigInteger exponent = level.multiply(EXPONENT_PER_POINT);
        if (exponent.compareTo(BigInteger.valueOf(maximum.toString().length())) >= 0) return maximum;
        return BigInteger.TEN.pow(exponent.intValueExact()).min(maximum);
    }

    private static BigInteger power(BigInteger level) {
        BigInteger exponent = level.multiply(EXPONENT_PER_POINT);
        return exponent.compareTo(BigInteger.valueOf(MAX_EXPONENT)) > 0
                ? null : BigInteger.TEN.pow(exponent.intValueExact());
    }

    /**
     * Two's-complement byte arrays hold values of any size.
     */
    NBTTagCompound save() {
        NBTTagCompound compound = new NBTTagCompound();
        for (int i = 0; i < levels.length; i++) {
            compound.func_74773_a("level" + i, levels[i].toByteArray());
        }
        compound.func_74773_a("purchased", purchased.toByteArray());
        return compound;
    }

    void load(NBTTagCompound compound) {
        for (int i = 0; i < levels.length; i++) {
            levels[i] = read(compound.func_74770_j("level" + i));
        }
        purchased = read(compound.func_74770_j("purchased"));
    }

    /**
     * An empty array reads as zero and negative values clamp to zero, so loaded levels are never
     * negative.
     */
    private static BigInteger read(byte[] data) {
        return data.length == 0 ? BigInteger.ZERO : new BigInteger(data).max(BigInteger.ZERO);
    }
}
