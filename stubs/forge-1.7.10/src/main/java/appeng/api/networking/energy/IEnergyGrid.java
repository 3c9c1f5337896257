// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridCache;

/** The grid's stored AE power. The grid is powered while it holds any. */
public interface IEnergyGrid extends IGridCache, IEnergySource {
    boolean isNetworkPowered();

    /** Adds power (only reports with SIMULATE) and returns what did not fit. */
    double injectPower(double amt, Actionable mode);
}
