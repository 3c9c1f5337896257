package com.tortevio.dysoncubeprojectaddon.integration.ae2lt;

import com.tortevio.dysoncubeprojectaddon.overhaul.BigNumberNbt;

import net.minecraft.nbt.CompoundTag;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

/** Unbounded lightning bank backed by Flux Networks' BigNumber. */
public final class BigNumberLightningBuffer {
    private BigNumber stored = new BigNumber(0);

    public BigNumber getStored() {
        // Returns a copy, so callers may add to the result without changing the bank.
        return stored.deepCopy();
    }

    public void add(BigNumber amount) {
        if (amount != null && amount.signum() > 0) {
            // The amount is copied so the caller's object never becomes part of the stored value.
            stored.addEnergy(amount.deepCopy());
        }
    }

    /**
     * Extracts up to the maximum; a simulation only quotes the amount without
     * changing the stored value.
     */
    public BigNumber extract(BigNumber maximum, boolean simulate) {
        if (maximum == null || maximum.signum() <= 0) {
            return new BigNumber(0);
        }
        return simulate
                ? stored.quote(maximum.deepCopy())
                : stored.extract(maximum.deepCopy());
    }

    public void save(CompoundTag tag, String key) {
        tag.put(key, stored.toTag());
    }

    public void load(CompoundTag tag, String key) {
        // Zero is passed as the fallback value for this key.
        stored = BigNumberNbt.read(tag, key, new BigNumber(0));
    }
}
