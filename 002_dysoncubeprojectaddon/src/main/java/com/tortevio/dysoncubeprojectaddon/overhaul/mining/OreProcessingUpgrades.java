/*
 * Holds the three upgrade levels, the count of points bought with Qi plasma and a purchase
 * revision, and stores them in an NBT tag. allocate spends what remaining() reports through one of
 * the OreProcessingUpgradeAllocator strategies. It commits the result only if the three levels
 * total at most sphere points plus purchases. purchase adds one bought point at a time and is
 * keyed by revision, so a caller reads purchaseRevision first and passes it back.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class OreProcessingUpgrades {
    private static final BigInteger ZERO = BigInteger.ZERO;
    private BigInteger parallel = ZERO;
    private BigInteger output = ZERO;
    private BigInteger energy = ZERO;
    private BigInteger purchased = ZERO;
    private long purchaseRevision;

    public OreProcessingBatchTerms terms(long baseEnergy) {
        return new OreProcessingBatchTerms(baseEnergy, parallel, output, energy);
    }

    public BigInteger remaining(BigInteger spherePoints) {
        return OreProcessingMath.remainingUpgradePoints(
                spherePoints, purchased, parallel.add(output).add(energy));
    }

    public boolean allocate(
            String mode,
            BigInteger spherePoints,
            BigNumber pending,
            BigNumber stored,
            long energy) {
        BigInteger availablePoints = remaining(spherePoints);
        if (availablePoints.signum() <= 0) return false;
        // The plain modes add a single point. The _max modes drop the four-character suffix, so
        // output_max becomes output, and spend every remaining point.
        BigInteger[] allocated = switch (mode) {
            case "parallel", "output", "energy" ->
                    OreProcessingUpgradeAllocator.maximizeOne(parallel, output, this.energy, BigInteger.ONE, mode);
            case "parallel_max", "output_max", "energy_max" -> OreProcessingUpgradeAllocator.maximizeOne(
                    parallel,
                    output,
                    this.energy,
                    availablePoints,
                    mode.substring(0, mode.length() - 4));
            case "even" -> OreProcessingUpgradeAllocator.evenly(parallel, output, this.energy, availablePoints);
            case "smart" -> OreProcessingUpgradeAllocator.smart(
                    parallel, output, this.energy, availablePoints, pending, stored, energy);
            default -> null;
        };
        if (allocated == null) return false;
        // Rejects any result above what is owned: with 10 sphere points and 2 purchased, the
        // levels may total at most 12.
        if (allocated[0].add(allocated[1]).add(allocated[2]).compareTo(spherePoints.add(purchased)) > 0) return false;
        parallel = allocated[0];
        output = allocated[1];
        this.energy = allocated[2];
        return true;
    }

    public BigNumber purchaseCost() {
        return OreProcessingMath.replacementQiPointCost(purchased);
    }

    public long purchaseRevision() {
        return purchaseRevision;
    }

    public BigInteger purchased() {
        return purchased;
    }

    /**
     * Spending beyond the sphere points eats into purchased points. With 3 purchased, levels
     * totalling 11 and 10 sphere points, 2 remain.
     */
    public BigInteger remainingPurchased(BigInteger spherePoints) {
        return purchased.subtract(parallel.add(output).add(energy).subtract(spherePoints).max(BigInteger.ZERO))
                .max(BigInteger.ZERO);
    }

    public boolean purchase(long revision, Predicate<BigNumber> chargeQiPlasma) {
        // A stale revision means another purchase already went through, and the cap keeps the
        // increment below from overflowing.
        if (revision != purchaseRevision || purchaseRevision == Long.MAX_VALUE) return false;
        BigNumber cost = purchaseCost();
        // The charge comes before any change, so a refused charge leaves the count and revision as
        // they were. A zero cost grants the point without calling the predicate.
        if (cost.signum() > 0 && !chargeQiPlasma.test(cost)) return false;
        purchased = purchased.add(BigInteger.ONE);
        purchaseRevision++;
        return true;
    }

    public void load(CompoundTag tag) {
        parallel = readLevel(tag, "parallelUpgradeLevel");
        output = readLevel(tag, "outputUpgradeLevel");
        energy = readLevel(tag, "energyUpgradeLevel");
        purchased = readLevel(tag, "purchasedReplacementQiPoints");
        purchaseRevision = Math.max(0L, tag.m_128454_("qiPurchaseRevision"));
    }

    public void save(CompoundTag tag) {
        tag.m_128382_("parallelUpgradeLevel", parallel.toByteArray());
        tag.m_128382_("outputUpgradeLevel", output.toByteArray());
        tag.m_128382_("energyUpgradeLevel", energy.toByteArray());
        tag.m_128382_("purchasedReplacementQiPoints", purchased.toByteArray());
        tag.m_128356_("qiPurchaseRevision", purchaseRevision);
    }

    /**
     * Tries the byte-array form that save writes, then a decimal string under the key plus Big,
     * then the plain number under the key, each clamped at zero. An empty array reads as zero, and
     * an unparsable string falls through to the plain number.
     */
    private static BigInteger readLevel(CompoundTag tag, String key) {
        if (tag.m_128425_(key, Tag.TAG_BYTE_ARRAY)) {
            byte[] value = tag.m_128463_(key);
            return value.length == 0 ? ZERO : new BigInteger(value).max(ZERO);
        }
        try {
            if (tag.m_128425_(key + "Big", Tag.TAG_STRING)) return new BigInteger(tag.m_128461_(key + "Big")).max(ZERO);
        } catch (NumberFormatException ignored) {
            // Keep malformed old schemas on the conservative migration path below.
        }
        return BigInteger.valueOf(Math.max(0, tag.m_128451_(key)));
    }
}
