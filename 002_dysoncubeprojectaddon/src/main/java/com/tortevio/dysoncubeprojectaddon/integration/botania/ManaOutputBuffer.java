package com.tortevio.dysoncubeprojectaddon.integration.botania;

import com.tortevio.dysoncubeprojectaddon.overhaul.BigNumberNbt;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

/// Local storage for Botania mana that has not yet been accepted by nearby pools.
public final class ManaOutputBuffer {
    /// Persisted remainder which did not fit into nearby pools.
    private BigNumber stored = new BigNumber(0L);

    /// Returns a defensive copy of the stored amount.
    public BigNumber getStored() {
        return stored.deepCopy();
    }

    /// Adds a positive amount of mana to the buffer; other amounts are ignored.
    public void add(final BigNumber amount) {
        if (amount != null && amount.signum() > 0) {
            stored.add(amount.deepCopy());
        }
    }

    /// Attempts to transfer at most {@code maximum} mana into compatible Botania collectors.
    ///
    /// @return the quantity actually accepted by one or more Botania collectors
    public BigNumber pushToAdjacentPools(final Level level, final BlockPos hubPos, final BigNumber maximum) {
        return push(maximum, offered -> BotaniaManaBridge.pushToAdjacentPools(level, hubPos, offered));
    }

    /**
     * Offers at most the smaller of the bounded maximum and the bounded stored amount, then
     * deducts only what the collectors report. A null output moves nothing and leaves the buffer
     * untouched.
     */
    public BigNumber push(final BigNumber maximum, final Function<BigNumber, BigNumber> output) {
        if (output == null) {
            return new BigNumber(0L);
        }
        final long limit = Math.min(ManaTransfer.boundedRequest(maximum), ManaTransfer.boundedRequest(getStored()));
        if (limit <= 0L) {
            return new BigNumber(0L);
        }

        final BigNumber received = output.apply(BigNumber.valueOf(limit));
        // The reported amount is capped at the offer, so a collector claiming more than it was
        // given can never deduct more than was offered.
        final long accepted = Math.min(limit, ManaTransfer.boundedRequest(received));
        if (accepted <= 0L) {
            return new BigNumber(0L);
        }
        // Only reached when accepted is positive, so a refusal or a zero report leaves the stored
        // remainder as it was.
        stored.subtract(BigNumber.valueOf(accepted));
        return BigNumber.valueOf(accepted);
    }

    /// Serializes the unsent remainder beneath the given key.
    public void write(final CompoundTag parent, final String key) {
        parent.put(key, stored.toTag());
    }

    /// Restores the unsent remainder from the given key.
    public void read(final CompoundTag parent, final String key) {
        // The zero passed here is the default value handed to BigNumberNbt.read.
        stored = BigNumberNbt.read(parent, key, new BigNumber(0L));
    }
}
