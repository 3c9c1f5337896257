// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

/** A grid's AE power store. */
public interface IEnergyService {
    boolean isNetworkPowered();

    /** Returns what could not be stored. */
    double injectPower(double amount, Actionable mode);

    /** Returns what was (or would be) taken. */
    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);
}
