// Stand-in for Flux Networks' energy API (Forge 1.20.1): only the members this mod calls.
package sonar.fluxnetworks.api.energy;

/** A block that exchanges energy with Flux networks in long amounts. */
public interface IFNEnergyStorage {
    long receiveEnergyL(long maxReceive, boolean simulate);

    long extractEnergyL(long maxExtract, boolean simulate);

    long getEnergyStoredL();

    long getMaxEnergyStoredL();

    boolean canReceive();

    boolean canExtract();
}
