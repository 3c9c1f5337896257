// Stand-in for the Flux Networks energy API (long energy values): only the members this mod calls.
package sonar.fluxnetworks.api.energy;

/** A tile that exchanges energy with Flux networks in long amounts. */
public interface IFNEnergyStorage {
    long receiveEnergyL(long maximum, boolean simulate);

    long extractEnergyL(long maximum, boolean simulate);

    long getEnergyStoredL();

    long getMaxEnergyStoredL();

    boolean canReceive();

    boolean canExtract();
}
