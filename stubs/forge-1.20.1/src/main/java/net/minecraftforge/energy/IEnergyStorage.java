// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.energy;

/** A block that exchanges Forge Energy in int amounts. */
public interface IEnergyStorage {
    /** Takes up to {@code maxReceive}; returns what was (or, when simulating, would be) accepted. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Gives up to {@code maxExtract}; returns what was (or would be) given. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
