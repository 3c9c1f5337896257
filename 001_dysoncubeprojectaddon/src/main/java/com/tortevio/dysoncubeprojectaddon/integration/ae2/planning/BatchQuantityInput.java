/*
 * Turns a typed batch count into a CraftingQuantity and throws IllegalArgumentException for
 * anything that is not a whole count of at least one. It accepts plain integers, decimals with an
 * exponent large enough to clear their fraction, and a nested exponent written as "(AeB)". The
 * nested form is expanded to decimal digits before being parsed.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

/**
 * Strict parser for positive whole batch quantities, written plainly or in
 * scientific notation.
 */
public final class BatchQuantityInput {
    /**
     * Group 1 is the coefficient, with an optional leading + and an optional fraction. Group 2 is
     * the exponent: either plain digits or parenthesised digits with an optional exponent of their
     * own.
     */
    private static final Pattern INPUT = Pattern.compile(
            "^\\+?(\\d+(?:\\.\\d+)?)(?:[eE](\\d+|\\((?:\\d+)(?:[eE]\\d+)?\\)))?$");
    private static final Pattern EXPONENT =
            Pattern.compile("^(\\d+)[eE](\\d+)$");
    private static final int MAX_EXPONENT_DIGITS = 4096;
    public static final int MAX_LENGTH = 192;

    private BatchQuantityInput() {}

    public static CraftingQuantity parse(String input) {
        // The length cap is checked before trimming, so leading and trailing spaces count toward
        // MAX_LENGTH.
        if (input == null || input.length() > MAX_LENGTH) {
            throw invalid();
        }
        Matcher matcher = INPUT.matcher(input.trim());
        if (!matcher.matches()) {
            throw invalid();
        }
        BigDecimal coefficient = new BigDecimal(matcher.group(1));
        if (coefficient.signum() <= 0) {
            throw invalid();
        }
        String exponentText = matcher.group(2);
        if (exponentText == null) {
            // Without an exponent only whole values pass: 64.0 strips to scale 0 and is kept,
            // while 1.5 is rejected.
            if (coefficient.stripTrailingZeros().scale() > 0) {
                throw invalid();
            }
            return CraftingQuantity.scientific(
                    coefficient.toPlainString(), new AbsoluteInteger());
        }
        if (exponentText.startsWith("(")) {
            exponentText = exponentText.substring(
                    1, exponentText.length() - 1);
        }
        Matcher layered = EXPONENT.matcher(exponentText);
        if (layered.matches()) {
            int zeros;
            try {
                zeros = Integer.parseInt(layered.group(2));
            } catch (NumberFormatException failure) {
                throw invalid();
            }
            // Keeps the expanded exponent at most MAX_EXPONENT_DIGITS characters long. For
            // example, 1e11 becomes 1 followed by 11 zeros, 100000000000. A zero count too large
            // for an int is rejected by the parse just above.
            if (zeros > MAX_EXPONENT_DIGITS - layered.group(1).length()) {
                throw invalid();
            }
            StringBuilder expanded = new StringBuilder(layered.group(1));
            for (int i = 0; i < zeros; i++) {
                expanded.append('0');
            }
            exponentText = expanded.toString();
        }
        AbsoluteInteger exponent =
                AbsoluteInteger.parse(exponentText);
        // The exponent must cover the fraction: 1.25e2 is 125 and passes, while 1.25e1 would be
        // 12.5 and is rejected. Negative scales, such as that of 100, are floored at 0.
        int fractionalPlaces = Math.max(
                0, coefficient.stripTrailingZeros().scale());
        if (exponent.compareTo(AbsoluteInteger.parse(
                Integer.toString(fractionalPlaces))) < 0) {
            throw invalid();
        }
        CraftingQuantity quantity = CraftingQuantity.scientific(
                coefficient.toPlainString(), exponent);
        if (quantity.compareTo(CraftingQuantity.one()) < 0) {
            throw invalid();
        }
        return quantity;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
                "batch quantity must be a positive whole count, such as "
                        + "64, 1e10000 or 1e(1e11)");
    }
}
