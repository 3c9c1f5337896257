/*
 * Holds an unbounded energy amount that grows only through three receive-only adapters
 * (big-number, Flux Networks long, Forge int), each of which funnels into receive. The amount
 * shrinks only when the transaction journal accepts a step through apply. The owner's Runnable
 * runs after every change: incoming energy, an accepted apply or an accepted retain. receipt and
 * apply are keyed by the journal's account identity. save writes the amount and the journal into
 * one tag, and load replaces both.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingEnergyTransactions;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputTransactions;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * The energy store of a mining hub or a laser input port. Energy comes in through the three
 * receive-only storages and leaves only through the processing-energy account, whose journal
 * makes each debit, refund and completion happen once.
 */
final class ProcessingEnergyBuffer {
    private final Runnable changed;
    /**
     * The three adapters are made once and handed out by the getters below, so every caller gets
     * the same instance; all three read and add to the shared energy field.
     */
    private final IBigNumberEnergyStorage bigStorage = new BigStorage();
    private final IFNEnergyStorage fluxStorage = new FluxStorage();
    private final IEnergyStorage forgeStorage = new ForgeStorage();
    /**
     * receive grows this object in place, while apply and load replace it; readers get deepCopy
     * results, so outside code never holds the live value.
     */
    private BigNumber energy = new BigNumber(0L);
    private OreProcessingEnergyTransactions account = new OreProcessingEnergyTransactions();

    ProcessingEnergyBuffer(Runnable changed) {
        this.changed = changed;
    }

    BigNumber stored() {
        return energy.deepCopy();
    }

    /** Null while the saved account could not be read. */
    UUID accountId() {
        return account.identity();
    }

    OreProcessingInputTransactions.Receipt receipt(UUID expectedAccount, UUID transactionId) {
        // A receipt is given only to a caller naming the current account; a null expectation, a
        // different account or an unreadable account (null identity) all give null.
        return expectedAccount != null && expectedAccount.equals(account.identity())
                ? account.receipt(transactionId) : null;
    }

    /** The energy changes only when the journal accepts the step. */
    boolean apply(UUID expectedAccount, UUID transactionId, BigNumber amount,
                  OreProcessingInputTransactions.Action action) {
        // The journal works out the remaining amount from the current energy; this method does no
        // checking of the amount itself.
        OreProcessingEnergyTransactions.Result result =
                account.apply(energy, expectedAccount, transactionId, amount, action);
        if (!result.accepted()) return false;
        // The energy is replaced and the owner told only after the journal accepts, so a refused
        // or repeated step leaves both untouched.
        energy = result.remaining();
        changed.run();
        return true;
    }

    boolean retain(UUID expectedAccount, UUID transactionId, boolean keep) {
        // The journal alone decides; the owner is notified only when it accepts.
        if (!account.retain(expectedAccount, transactionId, keep)) return false;
        changed.run();
        return true;
    }

    void save(CompoundTag tag) {
        tag.m_128365_("energy", energy.toTag());
        account.write(tag);
    }

    void load(CompoundTag tag) {
        // Resetting first means a missing or unreadable energy entry loads as zero instead of
        // keeping the amount held before the load.
        energy = new BigNumber(0L);
        if (tag.m_128425_("energy", Tag.TAG_COMPOUND)) {
            try {
                energy = BigNumber.fromTag(tag.m_128469_("energy"));
            } catch (RuntimeException invalid) {
                // An unreadable amount loads as empty.
            }
        }
        // The journal is read apart from the energy, so a bad energy entry does not stop the
        // account from loading.
        account = OreProcessingEnergyTransactions.read(tag);
    }

    IBigNumberEnergyStorage bigStorage() {
        return bigStorage;
    }

    IFNEnergyStorage fluxStorage() {
        return fluxStorage;
    }

    IEnergyStorage forgeStorage() {
        return forgeStorage;
    }

    private void receive(BigNumber amount) {
        energy.add(amount);
        changed.run();
    }

    /** Takes any positive offer whole and never gives energy back out. */
    private final class BigStorage implements IBigNumberEnergyStorage {
        @Override
        public BigNumber receiveEnergy(BigNumber maxReceive, boolean simulate) {
            // A null, zero or negative offer takes nothing and leaves the store untouched.
            if (maxReceive == null || maxReceive.signum() <= 0) return new BigNumber(0L);
            // A copy is added, so the caller's BigNumber is never handed to the store.
            if (!simulate) receive(maxReceive.deepCopy());
            // The whole offer is reported as taken, both when simulating and when not.
            return maxReceive.deepCopy();
        }

        @Override
        public BigNumber extractEnergy(BigNumber maxExtract, boolean simulate) {
            return new BigNumber(0L);
        }

        @Override
        public BigNumber getEnergyStored() {
            return energy.deepCopy();
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    }

    private final class FluxStorage implements IFNEnergyStorage {
        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            // As with the big-number adapter, non-positive offers take nothing and positive ones
            // are taken whole.
            if (maxReceive <= 0L) return 0L;
            if (!simulate) receive(BigNumber.valueOf(maxReceive));
            return maxReceive;
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            return 0L;
        }

        @Override
        public long getEnergyStoredL() {
            return energy.getEnergyStoredLong();
        }

        /** The store has no cap, so senders always see room. */
        @Override
        public long getMaxEnergyStoredL() {
            return Long.MAX_VALUE;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    }

    private final class ForgeStorage implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0) return 0;
            if (!simulate) receive(BigNumber.valueOf(maxReceive));
            return maxReceive;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Clamps to the int range: for example 5,000,000,000 stored reads as 2,147,483,647.
            return (int) Math.min(Integer.MAX_VALUE, energy.getEnergyStoredLong());
        }

        @Override
        public int getMaxEnergyStored() {
            // Matches the clamp above, so the reported amount never exceeds the reported maximum.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    }
}
