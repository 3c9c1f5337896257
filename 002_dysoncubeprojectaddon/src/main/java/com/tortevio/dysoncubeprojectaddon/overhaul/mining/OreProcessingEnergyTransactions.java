/*
 * Keeps a processing-energy account for one energy holder: a random identity UUID plus a journal
 * of receipts, saved in NBT under NBT_KEY. apply wraps the caller's current energy in a one-entry
 * wallet and lets the journal apply the request. It reports whether the request was accepted,
 * whether the receipt changed and how much remains. Every mutating call must pass the expected
 * account id, so a mismatched id is refused. read checks the stored tag strictly; on any problem
 * the raw tag is kept as unreadable, every operation refuses or returns null, and write puts the
 * untouched copy back.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

public final class OreProcessingEnergyTransactions {
    public static final String NBT_KEY = "processingEnergyTransactions";
    private static final ResourceLocation ENERGY =
            new ResourceLocation("dysoncubeproject_addon", "processing_energy_fe");

    /**
     * A new account gets a random identity; read replaces it with the stored one.
     */
    private UUID identity = UUID.randomUUID();
    private OreProcessingInputTransactions journal = new OreProcessingInputTransactions(false);
    /**
     * When non-null, the saved data could not be parsed and the account stays locked.
     */
    private Tag unreadable;

    public UUID identity() {
        return unreadable == null ? identity : null;
    }

    public OreProcessingInputTransactions.Receipt receipt(UUID transactionId) {
        return unreadable == null ? journal.get(transactionId) : null;
    }

    public boolean retain(UUID expectedAccount, UUID transactionId, boolean keep) {
        return unreadable == null
                && identity.equals(expectedAccount)
                && (keep ? journal.protect(transactionId) : journal.release(transactionId));
    }

    public Result apply(
            BigNumber currentEnergy, UUID expectedAccount, UUID transactionId,
            BigNumber requestedEnergy, OreProcessingInputTransactions.Action action) {
        // On refusal the caller's energy comes back as given, with accepted and changed both
        // false.
        if (unreadable != null || currentEnergy == null || currentEnergy.signum() < 0
                || !identity.equals(expectedAccount)) {
            return new Result(false, false, currentEnergy);
        }
        Map<ResourceLocation, BigNumber> wallet = new LinkedHashMap<>();
        // The journal works on a copy, so the caller's number is not touched through the wallet.
        wallet.put(ENERGY, currentEnergy.deepCopy());
        OreProcessingInputTransactions.Receipt previous = journal.get(transactionId);
        if (!journal.apply(wallet, transactionId, ENERGY, requestedEnergy, action)) {
            return new Result(false, false, currentEnergy);
        }
        // changed compares the receipt before and after. If the journal leaves it equal, changed
        // is false even though the call was accepted. A missing wallet entry counts as zero
        // remaining.
        return new Result(true, !Objects.equals(previous, journal.get(transactionId)),
                wallet.getOrDefault(ENERGY, new BigNumber(0L)));
    }

    public void write(CompoundTag root) {
        if (unreadable != null) {
            root.put(NBT_KEY, unreadable.copy());
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putInt("version", 1);
        data.putUUID("account", identity);
        data.put("journal", journal.save());
        root.put(NBT_KEY, data);
    }

    public static OreProcessingEnergyTransactions read(CompoundTag root) {
        OreProcessingEnergyTransactions result = new OreProcessingEnergyTransactions();
        Tag data = root.get(NBT_KEY);
        if (data == null) {
            return result;
        }
        try {
            // The tag must have exactly three keys: version 1, an account UUID and a journal
            // compound. Any extra key rejects it.
            if (!(data instanceof CompoundTag tag)
                    || tag.getAllKeys().size() != 3
                    || !tag.contains("version", Tag.TAG_INT)
                    || tag.getInt("version") != 1
                    || !tag.hasUUID("account")
                    || !tag.contains("journal", Tag.TAG_COMPOUND)) {
                throw new IllegalStateException("Invalid ore processing energy account");
            }
            OreProcessingInputTransactions loaded =
                    OreProcessingInputTransactions.load(tag.getCompound("journal"), false);
            // Every receipt must name the energy resource as its input; anything else rejects the
            // whole tag.
            for (Tag receipt : tag.getCompound("journal").getList("receipts", Tag.TAG_COMPOUND)) {
                if (!ENERGY.toString().equals(((CompoundTag) receipt).getString("input"))) {
                    throw new IllegalStateException("Unexpected resource in ore processing energy receipt");
                }
            }
            result.identity = tag.getUUID("account");
            result.journal = loaded;
        } catch (RuntimeException ignored) {
            result.unreadable = data.copy();
        }
        return result;
    }

    /**
     * remaining is copied on the way in and on the way out, and null becomes zero, so callers
     * cannot share or change the stored number.
     */
    public record Result(boolean accepted, boolean changed, BigNumber remaining) {
        public Result {
            remaining = remaining == null ? new BigNumber(0L) : remaining.deepCopy();
        }

        @Override
        public BigNumber remaining() {
            return remaining.deepCopy();
        }
    }
}
