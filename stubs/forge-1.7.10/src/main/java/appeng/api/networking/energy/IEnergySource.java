// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergySource {
    /** Takes up to amt AE (only reports it with SIMULATE) and returns what was (or would be) taken. */
    double extractAEPower(double amt, Actionable mode, PowerMultiplier multiplier);
}
