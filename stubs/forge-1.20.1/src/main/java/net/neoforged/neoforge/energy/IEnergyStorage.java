// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.neoforge.energy;

/** A block that exchanges energy in int amounts. */
public interface IEnergyStorage {
    int receiveEnergy(int maxReceive, boolean simulate);

    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
