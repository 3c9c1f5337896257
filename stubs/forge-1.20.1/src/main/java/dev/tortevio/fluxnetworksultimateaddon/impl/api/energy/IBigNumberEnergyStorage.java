// Stand-in for the Flux Networks Ultimate addon's big-number energy API (Forge 1.20.1): only the members this mod calls.
package dev.tortevio.fluxnetworksultimateaddon.impl.api.energy;

/** A block that stores energy as BigNumber and exchanges it in BigNumber amounts. */
public interface IBigNumberEnergyStorage {
    /** Takes up to {@code maxReceive}; returns what was (or, when simulating, would be) accepted. */
    BigNumber receiveEnergy(BigNumber maxReceive, boolean simulate);

    /** Gives up to {@code maxExtract}; returns what was (or would be) given. */
    BigNumber extractEnergy(BigNumber maxExtract, boolean simulate);

    BigNumber getEnergyStored();

    boolean canReceive();

    boolean canExtract();
}
