// Stand-in for the Flux Networks energy API (big-number energy values): only the members this mod calls.
package sonar.fluxnetworks.api.energy;

/** A tile that stores energy as BigNumber and exchanges it with Flux networks. */
public interface IBigNumberEnergyStorage {
    /** Takes up to {@code maximum}; returns what was (or, when simulating, would be) accepted. */
    BigNumber receiveEnergy(BigNumber maximum, boolean simulate);

    /** Gives up to {@code maximum}; returns what was (or would be) given. */
    BigNumber extractEnergy(BigNumber maximum, boolean simulate);

    BigNumber getEnergyStored();

    boolean canReceive();

    boolean canExtract();
}
