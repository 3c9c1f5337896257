package com.tortevio.dysoncubeprojectaddon.overhaul;

/**
 * The celestial star under this package's name, so AstrophysicalCalculator's callers can build
 * stars here; it adds nothing, and CelestialRules still takes the celestial type.
 */
public final class StarData extends com.tortevio.dysoncubeprojectaddon.celestial.StarData {

    public StarData(String type, String displayName, double radiusInRSun, double massInMSun,
                    double temperatureK, double basePowerFE, boolean special) {
        super(type, displayName, radiusInRSun, massInMSun, temperatureK, basePowerFE, special);
    }
}
