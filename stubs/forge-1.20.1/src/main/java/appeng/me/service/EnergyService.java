// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;

/**
 * A grid's AE power: a plain store without a limit, filled with {@link #injectPower}. The grid is powered while
 * it holds more than zero.
 */
public final class EnergyService implements IEnergyService {
    private final Runnable onPoweredChange;
    private double stored;

    /** onPoweredChange runs whenever the grid becomes powered or loses its power. */
    public EnergyService(Runnable onPoweredChange) {
        this.onPoweredChange = onPoweredChange;
    }

    @Override
    public boolean isNetworkPowered() {
        return stored > 0;
    }

    @Override
    public double injectPower(double amount, Actionable mode) {
        if (amount > 0 && mode == Actionable.MODULATE) change(amount);
        return 0;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double wanted = multiplier.multiply(Math.max(0, amount));
        double taken = Math.min(wanted, stored);
        if (taken > 0 && mode == Actionable.MODULATE) change(-taken);
        return taken / multiplier.multiplier;
    }

    /** Takes the power of a grid merged into this one. */
    public void absorb(EnergyService other) {
        if (other == this || other.stored <= 0) return;
        double moved = other.stored;
        other.change(-moved);
        change(moved);
    }

    private void change(double delta) {
        boolean was = isNetworkPowered();
        stored = Math.max(0, stored + delta);
        if (was != isNetworkPowered()) onPoweredChange.run();
    }
}
