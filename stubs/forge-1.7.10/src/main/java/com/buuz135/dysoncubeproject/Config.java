// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject;

/** The base mod's settings, as plain fields with working defaults. */
public final class Config {
    /** RF per Flux/EU unit (a divisor, so above 0). */
    public static int rfPerEu = 4;
    /** RF a sphere generates per tick for each solar sail. */
    public static int powerPerSail = 10;
    /** Solar sails a sphere can hold. */
    public static int maxSolarPanels = 1000;
    /** Solar sails each beam can carry. */
    public static int beamToSolarPanelRatio = 8;

    private Config() {
    }
}
