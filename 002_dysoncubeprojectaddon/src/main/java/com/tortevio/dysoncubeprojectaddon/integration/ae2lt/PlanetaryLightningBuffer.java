/*
 * Keeps lightning energy in one BigNumberLightningBuffer per lightning tier, plus a legacy buffer
 * that every tier can draw on. produce credits the planet's lightning yield to each tier its
 * category lists. extract drains the requested tier first and then the legacy buffer, while refund
 * always goes back to the tier buffer. save and load write the legacy value under one key and the
 * tier values in a nested compound keyed by each resource's serialized name.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2lt;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetDefinition;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightningResource;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryResource;

import java.util.EnumMap;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

/**
 * Separate lightning wallets per lightning tier, plus a legacy wallet whose
 * energy can be extracted through either tier.
 */
public final class PlanetaryLightningBuffer {
    private static final String LEGACY_KEY = "gasGiantLightningBuffer";
    private static final String TIERS_KEY = "gasGiantLightningByTier";

    private final BigNumberLightningBuffer legacy = new BigNumberLightningBuffer();
    private final EnumMap<PlanetaryLightningResource, BigNumberLightningBuffer> tiers =
            new EnumMap<>(PlanetaryLightningResource.class);

    /**
     * Every tier gets a buffer here, so tiers.get never returns null in the methods below.
     */
    public PlanetaryLightningBuffer() {
        for (var resource : PlanetaryLightningResource.values()) {
            tiers.put(resource, new BigNumberLightningBuffer());
        }
    }

    public void produce(@Nullable PlanetDefinition definition, BigNumber resourceOutput,
            long unitsPerResource) {
        if (definition == null) {
            return;
        }
        // The yield is computed once and the same amount is credited in full to each listed tier;
        // for example, a yield of 100 with two listed tiers adds 100 to each. add copies the
        // amount, so one produced object can be passed to every tier.
        final var produced = PlanetaryResource.lightningYield(
                definition.category(), resourceOutput, unitsPerResource);
        if (produced.signum() <= 0) {
            return;
        }
        for (var resource : PlanetaryResource.lightningResources(definition.category())) {
            tiers.get(resource).add(produced);
        }
    }

    /** Total of the legacy wallet and all tier wallets. */
    public BigNumber getStored() {
        // legacy.getStored returns a copy, so adding the tier totals into it leaves the legacy
        // buffer unchanged.
        final BigNumber total = legacy.getStored();
        for (var buffer : tiers.values()) {
            total.addEnergy(buffer.getStored());
        }
        return total;
    }

    /** Extractable wallet including legacy lightning. */
    public BigNumber getStored(PlanetaryLightningResource resource) {
        if (resource == null) {
            return new BigNumber(0);
        }
        // This per-tier view includes the legacy amount, so summing it over all tiers counts
        // legacy once per tier, while getStored() counts it once.
        final BigNumber stored = getDedicatedStored(resource);
        stored.addEnergy(legacy.getStored());
        return stored;
    }

    /** Stored amount of the tier wallet only. */
    public BigNumber getDedicatedStored(PlanetaryLightningResource resource) {
        return resource == null ? new BigNumber(0) : tiers.get(resource).getStored();
    }

    public BigNumber getLegacyStored() {
        return legacy.getStored();
    }

    /** Extracts from the tier wallet first, then from legacy energy. */
    public BigNumber extract(PlanetaryLightningResource resource, BigNumber maximum,
            boolean simulate) {
        if (resource == null || maximum == null || maximum.signum() <= 0) {
            return new BigNumber(0);
        }
        // Example: with maximum 100 and the tier holding 60, extracted is 60 and remaining is 40;
        // if legacy holds 30, the result is 90. In a simulation, both steps only quote.
        final BigNumber extracted = tiers.get(resource).extract(maximum, simulate);
        final BigNumber remaining = maximum.deepCopy().subtract(extracted.deepCopy());
        if (remaining.signum() > 0) {
            extracted.addEnergy(legacy.extract(remaining, simulate));
        }
        return extracted;
    }

    /** Gives back energy that a transfer could not deliver. */
    public void refund(PlanetaryLightningResource resource, long amount) {
        refund(resource, BigNumber.valueOf(amount));
    }

    /** Gives back BigNumber energy to the tier wallet. */
    public void refund(PlanetaryLightningResource resource, BigNumber amount) {
        // Refunds always go to the tier buffer, even when the energy was taken from legacy; null
        // or non-positive amounts are ignored.
        if (resource != null && amount != null && amount.signum() > 0) {
            tiers.get(resource).add(amount);
        }
    }

    public void save(CompoundTag tag) {
        legacy.save(tag, LEGACY_KEY);
        final var tierData = new CompoundTag();
        tiers.forEach((resource, buffer) -> buffer.save(tierData, resource.serializedName()));
        tag.put(TIERS_KEY, tierData);
    }

    public void load(CompoundTag tag) {
        legacy.load(tag, LEGACY_KEY);
        // Each buffer's stored value is replaced by what is read from the nested compound under
        // that resource's serialized name.
        final var tierData = tag.getCompound(TIERS_KEY);
        tiers.forEach((resource, buffer) -> buffer.load(tierData, resource.serializedName()));
    }
}
