/*
 * Turns this package's StarData and plain numeric inputs into calls on CelestialRules, which does
 * all the computing. Each preset power method builds a StarData with a fixed type tag and zeroed
 * or unit placeholder fields, then routes it through calculateBasePower, which copies it into the
 * celestial StarData. The calculateFinalPower overloads clamp negative inputs to zero, widen them
 * to BigInteger or BigNumber, and pass them to CelestialRules.generation. The class holds no
 * state.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul;

import com.tortevio.dysoncubeprojectaddon.celestial.CelestialRules;

import java.math.BigInteger;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class AstrophysicalCalculator {
    /**
     * Solar reference values in SI units: radius in metres, mass in kilograms and luminosity in
     * watts.
     */
    public static final double SOLAR_RADIUS_M = 6.96e8;
    public static final double SOLAR_MASS_KG = 1.989e30;
    public static final double SOLAR_LUMINOSITY = 3.828e26;

    private AstrophysicalCalculator() {}

    /**
     * Delegates to {@link CelestialRules}; a missing star falls back to one solar luminosity.
     */
    public static BigNumber calculateBasePower(StarData star) {
        if (star == null) return BigNumber.scientific("3.828", 26L);
        // The copy is positional, so each accessor must line up with the celestial StarData
        // constructor's parameter order.
        return CelestialRules.calculateBasePower(new com.tortevio.dysoncubeprojectaddon.celestial.StarData(
                star.type(), star.displayName(), star.radiusInRSun(), star.massInMSun(), star.temperatureK(),
                star.basePowerFE(), star.isSpecial()));
    }

    public static BigNumber blackBodyPowerBig(double radiusInRSun, double temperatureK) {
        // Only radius and temperature vary here; mass 1.0 and basePowerFE 0.0 are fixed fillers.
        return calculateBasePower(new StarData("BLACK_BODY", "black body", radiusInRSun, 1.0, temperatureK, 0.0, false));
    }

    public static BigNumber quasarPower(double massMSun) {
        // Only mass is set; radius and temperature are zero and isSpecial is true.
        return calculateBasePower(new StarData("QUASAR", "quasar", 0.0, massMSun, 0.0, 0.0, true));
    }

    public static BigNumber planckStarPower(double radiusInRSun, double temperatureK) {
        return calculateBasePower(new StarData("PLANCK", "Planck star", radiusInRSun, 0.0, temperatureK, 0.0, true));
    }

    public static BigNumber blackHolePower(double massMSun) {
        return calculateBasePower(new StarData("STELLAR_BH", "black hole", 0.0, massMSun, 0.0, 0.0, true));
    }

    public static double schwarzschildRadius(double massMSun) {
        return CelestialRules.schwarzschildRadius(massMSun);
    }

    public static double eventHorizonArea(double massMSun) {
        return CelestialRules.eventHorizonArea(massMSun);
    }

    public static double eventHorizonVolume(double massMSun) {
        return CelestialRules.eventHorizonVolume(massMSun);
    }

    public static BigNumber calculateFinalPower(BigNumber base, long wrapped, int resonance,
                                                double qi, double heart) {
        // The long casts truncate toward zero after clamping, so qi 2.9 becomes 2 and qi -1.5
        // becomes 0.
        return calculateFinalPower(base, BigInteger.valueOf(Math.max(0L, wrapped)),
                BigInteger.valueOf(Math.max(0, resonance)), BigNumber.valueOf((long) Math.max(0.0, qi)),
                BigNumber.valueOf((long) Math.max(0.0, heart)));
    }

    public static BigNumber calculateFinalPower(BigNumber base, long wrapped, int resonance,
                                                BigNumber qi, double heart) {
        // Unlike the double overload, qi is passed through without clamping.
        return calculateFinalPower(base, BigInteger.valueOf(Math.max(0L, wrapped)),
                BigInteger.valueOf(Math.max(0, resonance)), qi,
                BigNumber.valueOf((long) Math.max(0.0, heart)));
    }

    public static BigNumber calculateFinalPower(BigNumber base, BigInteger wrapped, BigInteger resonance,
                                                BigNumber qi, BigNumber heart) {
        // No clamping happens in this overload, so negative BigInteger or BigNumber values reach
        // CelestialRules unchanged.
        return CelestialRules.generation(base, wrapped, resonance, qi, heart);
    }
}
