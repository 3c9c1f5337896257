// Stand-in for the Flux Networks Ultimate Addon client formatter: only the members this mod calls.
package dev.yhh.fluxnetworksultimateaddon.client;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

import sonar.fluxnetworks.api.energy.BigNumber;

/** Short energy readings for screens. */
public final class BigNumberDisplayFormatter {
    private static final String[] UNITS = {"", "K", "M", "G", "T", "P", "E"};

    private BigNumberDisplayFormatter() {
    }

    /**
     * Below 1000 the exact value; up to 10^21 three-digit groups with a unit letter and at most
     * one decimal (cut), e.g. "1.2M FE"; above that four significant digits (cut) and the
     * exponent, e.g. "3.828E26 FE".
     */
    public static String compactEnergy(BigNumber value) {
        BigInteger exponent = value.toBigIntegerExponent();
        BigDecimal coefficient = value.getCoefficient();
        if (exponent.compareTo(BigInteger.valueOf(3L * UNITS.length)) >= 0) {
            BigDecimal shortened = coefficient.round(new MathContext(4, RoundingMode.DOWN)).stripTrailingZeros();
            return shortened.toPlainString() + "E" + exponent + " FE";
        }
        int group = exponent.intValue() / 3;
        BigDecimal scaled = coefficient.scaleByPowerOfTen(exponent.intValue() - 3 * group);
        if (group > 0) {
            int decimals = scaled.abs().compareTo(BigDecimal.TEN) < 0 ? 1 : 0;
            scaled = scaled.setScale(decimals, RoundingMode.DOWN);
        }
        String digits = scaled.signum() == 0 ? "0" : scaled.stripTrailingZeros().toPlainString();
        return digits + UNITS[group] + " FE";
    }
}
