// Stand-in for the CoFH energy API (RF): only the members this mod calls.
package cofh.api.energy;

import net.minecraftforge.common.util.ForgeDirection;

/** A tile that gives RF to neighbours. */
public interface IEnergyProvider {
    boolean canConnectEnergy(ForgeDirection side);

    /** Gives up to {@code maximum} RF; returns what was (or would be) given. */
    int extractEnergy(ForgeDirection side, int maximum, boolean simulate);

    int getEnergyStored(ForgeDirection side);

    int getMaxEnergyStored(ForgeDirection side);
}
