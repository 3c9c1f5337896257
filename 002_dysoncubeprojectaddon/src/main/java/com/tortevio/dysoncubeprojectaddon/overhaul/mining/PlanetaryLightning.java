package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyBuffer;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.EnumMap;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-tier energy buffers filled by planetary mining, and the one legacy buffer of saves from before
 * the tiers, which either tier draws on after its own (as PlanetaryLightningBuffer's legacy wallet).
 * All buffers report to the same dirty callback.
 */
public final class PlanetaryLightning {
    private static final String LEGACY_KEY = "gasGiantLightningBuffer";

    private final EnumMap<Tier, BigNumberEnergyBuffer> buffers = new EnumMap<>(Tier.class);
    private final BigNumberEnergyBuffer legacy;

    public PlanetaryLightning(Runnable dirty) {
        for (Tier tier : Tier.values()) {
            buffers.put(tier, new BigNumberEnergyBuffer(dirty));
        }
        legacy = new BigNumberEnergyBuffer(dirty);
    }

    /**
     * Only gas giants make lightning, and they make every tier.
     */
    public static List<Tier> tiers(PlanetType planet) {
        return planet.category() == PlanetType.Category.GAS_GIANT
            ? List.of(Tier.values())
            : List.of();
    }

    public void produce(PlanetType planet, BigNumber resourceOutput, long multiplier) {
        // A non-positive multiplier or output produces nothing.
        if (multiplier <= 0L || resourceOutput.signum() <= 0) return;
        List<Tier> generated = tiers(planet);
        if (generated.isEmpty()) return;
        // Each tier receives the full amount, not a share. Output 10 with multiplier 4 puts 40
        // into every buffer.
        BigNumber energy = resourceOutput.deepCopy().multiplySmallInteger(multiplier);
        for (Tier tier : generated) {
            buffers.get(tier).receive(energy, false);
        }
    }

    public boolean hasStored() {
        return !legacy.isEmpty() || buffers.values().stream().anyMatch(buffer -> !buffer.isEmpty());
    }

    /** What the tier can give: its own buffer and the legacy one. */
    public BigNumber stored(Tier tier) {
        return buffers.get(tier).balance().add(legacy.balance());
    }

    /** The legacy buffer alone. */
    public BigNumber legacyStored() {
        return legacy.balance();
    }

    /** Takes up to maximum from the tier, then from legacy; with simulate it only quotes the amount. */
    public BigNumber extract(Tier tier, BigNumber maximum, boolean simulate) {
        BigNumber taken = buffers.get(tier).extract(maximum, simulate);
        BigNumber rest = maximum == null ? null : maximum.deepCopy().subtract(taken.deepCopy());
        if (rest != null && rest.signum() > 0) taken.add(legacy.extract(rest, simulate));
        return taken;
    }

    /** Puts back energy that a transfer took but could not deliver. */
    public void refund(Tier tier, BigNumber amount) {
        buffers.get(tier).receive(amount, false);
    }

    /**
     * Returns the amount pushed, as a long. The consumer takes the offered amount and a simulate
     * flag and returns what it accepted.
     */
    public long export(Tier tier, long entitledSpace, BiFunction<Long, Boolean, Long> consumer) {
        long moved = export(buffers.get(tier), entitledSpace, consumer);
        return moved + export(legacy, entitledSpace - moved, consumer);
    }

    /** The tier's buffer first, then the legacy one for the space left. */
    private static long export(BigNumberEnergyBuffer buffer, long entitledSpace, BiFunction<Long, Boolean, Long> consumer) {
        if (entitledSpace <= 0L) return 0L;
        // When the quoted debit of one unit is not positive, the consumer is never called.
        if (BigNumberEnergyBuffer.quoteDebit(buffer.balance(), BigNumber.valueOf(1L)).signum() <= 0) {
            return 0L;
        }
        return buffer.push(
                BigNumber.valueOf(entitledSpace),
                (offer, simulate) -> BigNumber.valueOf(consumer.apply(offer.getEnergyStoredLong(), simulate)))
                .getEnergyStoredLong();
    }

    public void save(CompoundTag tag) {
        CompoundTag saved = new CompoundTag();
        // Each buffer is keyed by its tier's constant name, so renaming a constant loses that
        // tier's saved energy.
        buffers.forEach((tier, buffer) -> buffer.save(saved, tier.name()));
        tag.m_128365_("miningLightning", saved);
        legacy.save(tag, LEGACY_KEY);
    }

    public void load(CompoundTag tag) {
        CompoundTag saved = tag.m_128469_("miningLightning");
        buffers.forEach((tier, buffer) -> buffer.load(saved, tier.name()));
        legacy.load(tag, LEGACY_KEY);
    }

    public enum Tier {
        HIGH_VOLTAGE("high_voltage_lightning"),
        EXTREME_HIGH_VOLTAGE("extreme_high_voltage_lightning");

        private final ResourceLocation id;

        Tier(String path) {
            this.id = new ResourceLocation("ae2lt", path);
        }

        public ResourceLocation id() {
            return id;
        }

        public String descriptionId() {
            return "gui.dysoncubeproject.cosmic_mining.lightning." + id.m_135815_();
        }

        public Component displayName() {
            return Component.m_237115_(descriptionId());
        }

        public static Tier byId(ResourceLocation id) {
            for (Tier tier : values()) {
                if (tier.id.equals(id)) return tier;
            }
            // An unknown id gives null, which callers must check.
            return null;
        }
    }
}
