// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.config;

/** Scales AE power amounts; CONFIG is the configured machine cost factor (1 in the stand-in). */
public enum PowerMultiplier {
    CONFIG(1.0);

    public final double multiplier;

    PowerMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double multiply(double power) {
        return power * multiplier;
    }
}
