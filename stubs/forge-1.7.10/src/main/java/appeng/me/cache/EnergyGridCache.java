// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.cache;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.events.MENetworkPowerStatusChange;

/**
 * The grid's AE power: a plain store without a limit, filled with {@link #injectPower}. The grid is powered while
 * it holds more than zero; a change of that state is posted to the machines as MENetworkPowerStatusChange.
 */
public final class EnergyGridCache implements IEnergyGrid {
    private final IGrid grid;
    private double stored;

    public EnergyGridCache(IGrid grid) {
        this.grid = grid;
    }

    @Override public boolean isNetworkPowered() {
        return stored > 0;
    }

    @Override public double injectPower(double amt, Actionable mode) {
        if (amt > 0 && mode == Actionable.MODULATE) change(amt);
        return 0;
    }

    @Override public double extractAEPower(double amt, Actionable mode, PowerMultiplier multiplier) {
        double taken = Math.max(0, Math.min(amt, stored));
        if (taken > 0 && mode == Actionable.MODULATE) change(-taken);
        return taken;
    }

    /** Takes all power of a grid merged into this one. */
    public void transferFrom(EnergyGridCache other) {
        if (other == this || other.stored <= 0) return;
        double moved = other.stored;
        other.change(-moved);
        change(moved);
    }

    private void change(double delta) {
        boolean was = isNetworkPowered();
        stored = Math.max(0, stored + delta);
        if (was != isNetworkPowered()) grid.postEvent(new MENetworkPowerStatusChange());
    }
}
