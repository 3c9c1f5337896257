// Stand-in for the CoFH energy API (RF): only the members this mod calls.
package cofh.api.energy;

import net.minecraftforge.common.util.ForgeDirection;

/** A tile that takes RF from neighbours. */
public interface IEnergyReceiver {
    boolean canConnectEnergy(ForgeDirection side);

    /** Takes up to {@code maximum} RF; returns what was (or would be) accepted. */
    int receiveEnergy(ForgeDirection side, int maximum, boolean simulate);
}
