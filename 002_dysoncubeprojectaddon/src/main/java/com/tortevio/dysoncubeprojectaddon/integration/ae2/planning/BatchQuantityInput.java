/*
 * Turns user text into a CraftingQuantity that is a whole number of at least one. The text is a
 * decimal coefficient with an optional exponent, and the exponent may be written in parentheses as
 * digits, e, digits. That inner form is expanded into a plain digit string before it is parsed as
 * an AbsoluteInteger. Every rejection throws the one exception built by invalid.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses a positive whole batch quantity, optionally in (layered) scientific notation. */
public final class BatchQuantityInput {
    private static final Pattern INPUT = Pattern.compile(
            "^\\+?(\\d+(?:\\.\\d+)?)(?:[eE](\\d+|\\((?:\\d+)(?:[eE]\\d+)?\\)))?$");
    private static final Pattern EXPONENT = Pattern.compile("^(\\d+)[eE](\\d+)$");
    /**
     * Caps the total digits of an expanded inner exponent, counting its leading digits.
     */
    private static final int MAX_EXPONENT_DIGITS = 4_096;
    public static final int MAX_LENGTH = 192;

    private BatchQuantityInput() {
    }

    public static CraftingQuantity parse(String input) {
        // The length limit applies to the raw text, surrounding whitespace included, before it is
        // stripped.
        if (input == null || input.length() > MAX_LENGTH) {
            throw invalid();
        }
        var matcher = INPUT.matcher(input.strip());
        if (!matcher.matches()) {
            throw invalid();
        }
        BigDecimal coefficient = new BigDecimal(matcher.group(1));
        if (coefficient.signum() <= 0) {
            throw invalid();
        }
        String exponentText = matcher.group(2);
        if (exponentText == null) {
            // Without an exponent the coefficient must have no nonzero fraction, so "3.0" passes
            // and "2.5" is rejected.
            if (coefficient.stripTrailingZeros().scale() > 0) {
                throw invalid();
            }
            return CraftingQuantity.scientific(coefficient.toPlainString(), new AbsoluteInteger());
        }
        if (exponentText.startsWith("(")) {
            // Only a parenthesized exponent can hold an inner e, because the bare branch of INPUT
            // allows digits only; "(1e11)" becomes "1e11" here.
            exponentText = exponentText.substring(1, exponentText.length() - 1);
        }
        Matcher layered = EXPONENT.matcher(exponentText);
        if (layered.matches()) {
            int zeros;
            try {
                zeros = Integer.parseInt(layered.group(2));
            } catch (NumberFormatException failure) {
                throw invalid();
            }
            // For "1e11" this builds "1" followed by eleven zeros. A zero count that overflows
            // int, or that would push the string past 4096 digits, is rejected.
            if (zeros > MAX_EXPONENT_DIGITS - layered.group(1).length()) {
                throw invalid();
            }
            exponentText = layered.group(1) + "0".repeat(zeros);
        }
        AbsoluteInteger exponent = AbsoluteInteger.parse(exponentText);
        int fractionalPlaces = Math.max(0, coefficient.stripTrailingZeros().scale());
        // The exponent must cover every fractional digit so the value is whole. "1.25e2" gives
        // 125, while "1.25e1" has two fractional places against an exponent of 1 and is rejected.
        if (exponent.compareTo(AbsoluteInteger.parse(Integer.toString(fractionalPlaces))) < 0) {
            throw invalid();
        }
        CraftingQuantity quantity =
                CraftingQuantity.scientific(coefficient.toPlainString(), exponent);
        if (quantity.compareTo(CraftingQuantity.one()) < 0) {
            throw invalid();
        }
        return quantity;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
                "batch quantity must be a positive whole count, such as 64, 1e10000 or 1e(1e11)");
    }
}
