/*
 * Turns one extract function, one stored-energy supplier and one extract-allowed check into three
 * energy interfaces, so the same owner serves big-number, Flux (long) and Forge (int) callers. The
 * views hold no energy of their own: every extract, stored and canExtract call goes to the owner's
 * lambdas, so each answer reflects the owner at that moment. For the Dyson hub, canExtract is its
 * isActiveHub check. The long and int views convert to and from BigNumber only at the call
 * boundary.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * The big-number, Flux and Forge energy views of a block that only hands energy out (the Dyson
 * hub and its output port): they take none in, and what they extract and hold comes from the owner.
 */
final class ExtractOnlyEnergy {
    /** Takes up to the maximum, or reports what it would take when simulating. */
    interface Extractor {
        BigNumber extract(BigNumber maximum, boolean simulate);
    }

    /**
     * The three fields are built once in the constructor and handed out by the owner's storage
     * getters; all three share the same extractor, supplier and check.
     */
    final IBigNumberEnergyStorage big;
    final IFNEnergyStorage flux;
    final IEnergyStorage forge;

    ExtractOnlyEnergy(Extractor extractor, Supplier<BigNumber> stored, BooleanSupplier canExtract) {
        big = new IBigNumberEnergyStorage() {
            @Override
            public BigNumber receiveEnergy(BigNumber maxReceive, boolean simulate) {
                // Receiving is refused in every view: zero accepted, whether simulating or not.
                return new BigNumber(0L);
            }

            @Override
            public BigNumber extractEnergy(BigNumber maxExtract, boolean simulate) {
                return extractor.extract(maxExtract, simulate);
            }

            @Override
            public BigNumber getEnergyStored() {
                return stored.get();
            }

            @Override
            public boolean canReceive() {
                return false;
            }

            @Override
            public boolean canExtract() {
                // Evaluated on every call, so it can change between calls.
                return canExtract.getAsBoolean();
            }
        };
        flux = new IFNEnergyStorage() {
            @Override
            public long receiveEnergyL(long maxReceive, boolean simulate) {
                return 0L;
            }

            @Override
            public long extractEnergyL(long maxExtract, boolean simulate) {
                // Widens the long request to a BigNumber, then reads the amount taken back as a
                // long.
                return extractor.extract(BigNumber.valueOf(maxExtract), simulate).getEnergyStoredLong();
            }

            @Override
            public long getEnergyStoredL() {
                return stored.get().getEnergyStoredLong();
            }

            @Override
            public long getMaxEnergyStoredL() {
                // Capacity is reported as the largest long, not as a real limit of the source.
                return Long.MAX_VALUE;
            }

            @Override
            public boolean canReceive() {
                return false;
            }

            @Override
            public boolean canExtract() {
                return canExtract.getAsBoolean();
            }
        };
        forge = new IEnergyStorage() {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                return 0;
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                // Widens the int request to a BigNumber and narrows the amount taken back to int.
                return (int) extractor.extract(BigNumber.valueOf(maxExtract), simulate).getEnergyStoredLong();
            }

            /** Saturates at Integer.MAX_VALUE rather than letting the cast wrap. */
            @Override
            public int getEnergyStored() {
                return (int) Math.min(Integer.MAX_VALUE, stored.get().getEnergyStoredLong());
            }

            @Override
            public int getMaxEnergyStored() {
                // Capacity is reported as the largest int, matching the saturated stored value
                // below.
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean canExtract() {
                return canExtract.getAsBoolean();
            }

            @Override
            public boolean canReceive() {
                return false;
            }
        };
    }
}
