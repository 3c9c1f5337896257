/*
 * Turns BigNumber amounts, and strings already produced from them, into short display text. An ≈
 * prefix is added whenever a division was inexact or digits were dropped. formatExpanded divides
 * by a unit size and renormalises to one leading digit plus an exponent, printing exponents in
 * [-3,3) as plain numbers. formatDefault then shortens such a string for tooltips, cutting the
 * coefficient to six decimals and compacting large exponents. format is a separate path that
 * multiplies by the inverse unit and can trim to a requested number of significant digits. Digit
 * trimming uses RoundingMode.DOWN.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class AE2ExactAmountDisplay {
    public static final String AE2_SATURATED_AMOUNT_LOWER_BOUND = "9.22E18";
    public static final String AE2_SATURATED_AMOUNT_LABEL = "\u2265" + AE2_SATURATED_AMOUNT_LOWER_BOUND;
    /**
     * isApproximate and withoutApproximatePrefix test for and strip exactly this one leading
     * character.
     */
    public static final String APPROXIMATE_PREFIX = "\u2248";

    /**
     * In format, a significantDigits request of 5 or more shows every available coefficient digit
     * instead of truncating.
     */
    private static final int FULL_PRECISION_REQUEST = 5;
    /**
     * In format, integer exponents longer than 9 characters are still printed verbatim with full
     * precision, as long as they have at most this many digits with the sign excluded.
     */
    private static final int MAX_EXACT_EXPONENT_DIGITS = 32;
    private static final int TOOLTIP_DECIMAL_PLACES = 6;
    /**
     * Group 1 is the coefficient, group 2 an integer exponent or a parenthesised exponent
     * expression, and group 3 any trailing text, which is carried through unchanged.
     */
    private static final Pattern TOOLTIP_AMOUNT = Pattern.compile("^([+-]?\\d+(?:\\.\\d+)?)(?:[Ee](\\(.+\\)|[+-]?\\d+))?(.*)$");
    private static final Pattern EXPONENT_NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?");

    private AE2ExactAmountDisplay() {
    }

    public static boolean isAe2AmountSaturated(long amount) {
        return amount == Long.MAX_VALUE;
    }

    public static boolean isApproximate(String display) {
        return display != null && display.startsWith(APPROXIMATE_PREFIX);
    }

    public static String withoutApproximatePrefix(String display) {
        return isApproximate(display) ? display.substring(APPROXIMATE_PREFIX.length()) : display;
    }

    public static String formatDefault(BigNumber amount, int amountPerUnit) {
        // The result can carry ≈ from either step.
        return formatDefault(formatExpanded(amount, amountPerUnit));
    }

    /**
     * Example: the scientific string "1.5E6" with unit 2 gives coefficient 0.75 and shift -1, so
     * the coefficient becomes 7.5 and the exponent 6-1=5, giving "7.5E5". With "1.2E2" and unit 1,
     * the exponent 2 falls in [-3,3) and the result is "120".
     */
    public static String formatExpanded(BigNumber amount, int amountPerUnit) {
        if (amountPerUnit <= 0) {
            throw new IllegalArgumentException("Display units must be positive");
        }
        if (amount == null || amount.signum() == 0) {
            return "0";
        }
        // The " FE" suffix is removed so the coefficient part parses as a BigDecimal. Without an
        // E, the whole string is the coefficient and the exponent is 0.
        String scientific = amount.deepCopy().toScientificString().replace(" FE", "").strip();
        int exponentIndex = scientific.indexOf('E');
        BigDecimal coefficient = new BigDecimal(exponentIndex < 0 ? scientific : scientific.substring(0, exponentIndex));
        String exponent = exponentIndex < 0 ? "0" : scientific.substring(exponentIndex + 1);
        boolean approximate = false;
        // Exact division is tried first. A non-terminating quotient such as 1/3 throws, and the
        // 34-digit DECIMAL128 fallback marks the result approximate.
        try {
            coefficient = coefficient.divide(BigDecimal.valueOf(amountPerUnit));
        } catch (ArithmeticException ignored) {
            coefficient = coefficient.divide(BigDecimal.valueOf(amountPerUnit), MathContext.DECIMAL128);
            approximate = true;
        }

        // shift is the power of ten of the leading digit. For example, 0.75 has precision 2 and
        // scale 2, so shift is -1, and scaling by -shift leaves one digit before the point.
        int shift = coefficient.precision() - coefficient.scale() - 1;
        coefficient = coefficient.scaleByPowerOfTen(-shift).stripTrailingZeros();
        // Integer exponents absorb the shift. Any other exponent text is kept as is, and the shift
        // is appended inside parentheses, giving "(<exponent>-1)" for a shift of -1.
        if (exponent.matches("[+-]?\\d+")) {
            BigInteger plainExponent = new BigInteger(exponent).add(BigInteger.valueOf(shift));
            if (plainExponent.compareTo(BigInteger.valueOf(-3L)) >= 0
                    && plainExponent.compareTo(BigInteger.valueOf(3L)) < 0) {
                return markApproximate(coefficient.scaleByPowerOfTen(plainExponent.intValue()).stripTrailingZeros().toPlainString(), approximate);
            }
            exponent = plainExponent.toString();
        } else if (shift != 0) {
            exponent = "(" + exponent + (shift > 0 ? "+" : "") + shift + ")";
        }
        return markApproximate(coefficient.toPlainString() + "E" + exponent, approximate);
    }

    public static String formatExpanded(String display) {
        return display == null || display.isBlank() ? "0" : display.strip();
    }

    /**
     * Example: "1.23456789" has exponent 0, so it stays plain and is truncated to "≈1.234567". An
     * ≈ already present on the input is kept.
     */
    public static String formatDefault(String display) {
        String expanded = formatExpanded(display);
        boolean approximate = isApproximate(expanded);
        Matcher matcher = TOOLTIP_AMOUNT.matcher(withoutApproximatePrefix(expanded));
        if (!matcher.matches()) {
            return expanded;
        }

        BigDecimal coefficient = new BigDecimal(matcher.group(1)).stripTrailingZeros();
        if (coefficient.signum() == 0) {
            return markApproximate("0" + matcher.group(3), approximate);
        }

        String exponent = matcher.group(2);
        // Parenthesised exponents are rewritten number by number. An inner number that gains an E
        // is wrapped in parentheses so it cannot merge with the outer E.
        if (exponent != null && !exponent.matches("[+-]?\\d+")) {
            Matcher exponentNumbers = EXPONENT_NUMBER.matcher(exponent);
            StringBuilder compactExponent = new StringBuilder();
            while (exponentNumbers.find()) {
                String original = exponentNumbers.group();
                String compact = compactTooltipNumber(original);
                approximate |= tooltipNumberLosesPrecision(original, compact);
                if (compact.indexOf('E') >= 0) {
                    compact = "(" + compact + ")";
                }
                exponentNumbers.appendReplacement(compactExponent, Matcher.quoteReplacement(compact));
            }
            exponentNumbers.appendTail(compactExponent);
            exponent = compactExponent.toString();
        } else {
            // Integer or absent exponents are renormalised as in formatExpanded. Exponents in
            // [-3,3) are folded into a plain coefficient, and the exponent disappears.
            int shift = coefficient.precision() - coefficient.scale() - 1;
            BigInteger plainExponent = (exponent == null ? BigInteger.ZERO : new BigInteger(exponent))
                    .add(BigInteger.valueOf(shift));
            coefficient = coefficient.scaleByPowerOfTen(-shift);
            if (plainExponent.compareTo(BigInteger.valueOf(-3L)) >= 0
                    && plainExponent.compareTo(BigInteger.valueOf(3L)) < 0) {
                coefficient = coefficient.scaleByPowerOfTen(plainExponent.intValue());
                exponent = null;
            } else {
                // Example: the plain exponent 1234567890 compacts to "1.234567E9", which loses
                // digits, so a coefficient of 1 gives "≈1E(1.234567E9)".
                String original = plainExponent.toString();
                String compact = compactTooltipNumber(original);
                approximate |= tooltipNumberLosesPrecision(original, compact);
                exponent = compact.indexOf('E') < 0 ? compact : "(" + compact + ")";
            }
        }

        // Scale is clamped to 0..6 and truncated toward zero. Comparing the result with the
        // unrounded value decides the ≈ mark.
        BigDecimal rounded = coefficient.setScale(Math.min(TOOLTIP_DECIMAL_PLACES, Math.max(0, coefficient.scale())), RoundingMode.DOWN)
                .stripTrailingZeros();
        approximate |= rounded.compareTo(coefficient) != 0;
        return markApproximate(rounded.toPlainString()
                + (exponent == null ? "" : "E" + exponent)
                + matcher.group(3), approximate);
    }

    /**
     * Numbers of 1e9 or more become one digit, at most six decimals and an E exponent;
     * "1234567890" gives "1.234567E9". Smaller numbers only keep at most six decimals.
     */
    private static String compactTooltipNumber(String number) {
        BigDecimal value = new BigDecimal(number).stripTrailingZeros();
        int exponent = value.precision() - value.scale() - 1;
        if (exponent >= 9) {
            return value.scaleByPowerOfTen(-exponent)
                    .setScale(TOOLTIP_DECIMAL_PLACES, RoundingMode.DOWN)
                    .stripTrailingZeros()
                    .toPlainString() + "E" + exponent;
        }
        return value.setScale(Math.min(TOOLTIP_DECIMAL_PLACES, Math.max(0, value.scale())), RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString();
    }

    private static boolean tooltipNumberLosesPrecision(String original, String compact) {
        return new BigDecimal(original).compareTo(new BigDecimal(compact)) != 0;
    }

    /**
     * Non-positive amounts print "0" before the unit and precision are validated. Example:
     * coefficient 1.2345 with exponent 7 and 3 significant digits gives "≈1.23E7".
     */
    public static String format(BigNumber amount, int amountPerUnit, int significantDigits) {
        if (amount == null || amount.signum() <= 0) {
            return "0";
        }
        if (amountPerUnit <= 0 || significantDigits <= 0) {
            throw new IllegalArgumentException("Display units and precision must be positive");
        }

        BigDecimal divisor = BigDecimal.valueOf(amountPerUnit);
        boolean approximate = false;
        BigDecimal inverseUnit;
        try {
            inverseUnit = BigDecimal.ONE.divide(divisor);
        } catch (ArithmeticException ignored) {
            inverseUnit = BigDecimal.ONE.divide(divisor, MathContext.DECIMAL128);
            approximate = true;
        }

        BigNumber unitAmount = amount.deepCopy();
        // A unit of 1 skips the multiplication. Other units multiply by the exact inverse or by
        // its 34-digit approximation.
        if (inverseUnit.compareTo(BigDecimal.ONE) != 0) {
            unitAmount.multiply(new BigNumber(inverseUnit));
        }

        String scientific = unitAmount.toScientificString().replace(" FE", "").strip();
        int exponentIndex = scientific.indexOf('E');
        if (exponentIndex < 0) {
            return markApproximate(scientific, approximate);
        }

        boolean fullPrecisionRequested = significantDigits >= FULL_PRECISION_REQUEST;
        BigDecimal coefficient = new BigDecimal(scientific.substring(0, exponentIndex)).stripTrailingZeros();
        int availableDigits = coefficient.precision();
        int displayDigits = fullPrecisionRequested ? availableDigits : Math.min(significantDigits, availableDigits);
        if (displayDigits < availableDigits) {
            coefficient = coefficient.round(new MathContext(displayDigits, RoundingMode.DOWN)).stripTrailingZeros();
            approximate = true;
        }

        String exponent = scientific.substring(exponentIndex + 1);
        // Exponents of up to 9 characters, made only of digits and signs, are parsed as int.
        if (exponent.length() <= 9 && exponent.chars().allMatch(character ->
                Character.isDigit(character) || character == '-' || character == '+')) {
            int plainExponent = Integer.parseInt(exponent);
            if (plainExponent >= -3 && plainExponent < 3) {
                return markApproximate(coefficient.scaleByPowerOfTen(plainExponent).stripTrailingZeros().toPlainString(), approximate);
            }
            return markApproximate(coefficient.toPlainString() + "E" + plainExponent, approximate);
        }

        // Otherwise, the exponent is compacted and shown inside "E(...)".
        if (exponent.matches("[+-]?\\d+")
                && fullPrecisionRequested
                && exponent.replaceFirst("^[+-]", "").length() <= MAX_EXACT_EXPONENT_DIGITS) {
            return markApproximate(coefficient.toPlainString() + "E" + exponent, approximate);
        }
        String exponentDisplay = compactExponent(exponent, unitAmount);
        boolean exponentApproximate = compactExponentLosesPrecision(exponent);
        return markApproximate(coefficient.toPlainString() + "E(" + exponentDisplay + ")", approximate || exponentApproximate);
    }

    /**
     * Integer exponents lose their sign and leading zeros. Up to five digits are kept as they are;
     * otherwise the first five digits become a mantissa, with the digit count minus one as its
     * exponent. So "12345678901" gives "1.2345E10" and "-1000000" gives "-1E6". Non-integer
     * exponents are compacted by NumberUtils from the amount's calculation string.
     */
    private static String compactExponent(String exponent, BigNumber unitAmount) {
        if (exponent.matches("[+-]?\\d+")) {
            boolean negative = exponent.startsWith("-");
            String digits = exponent.replaceFirst("^[+-]", "");
            int zeroPrefix = 0;
            while (zeroPrefix < digits.length() && digits.charAt(zeroPrefix) == '0') {
                zeroPrefix++;
            }
            if (zeroPrefix == digits.length()) {
                return "0";
            }
            digits = digits.substring(zeroPrefix);
            if (digits.length() <= 5) {
                return negative ? "-" + digits : digits;
            }

            String leadingDigits = digits.substring(0, Math.min(5, digits.length()));
            String fraction = leadingDigits.substring(1).replaceFirst("0+$", "");
            String compact = leadingDigits.charAt(0)
                    + (fraction.isEmpty() ? "" : "." + fraction)
                    + "E"
                    + (digits.length() - 1);
            return negative ? "-" + compact : compact;
        }
        return NumberUtils.getCompactAbsoluteStorageCalculation(unitAmount.toExponentCalculationString());
    }

    /**
     * Mirrors compactExponent. Non-integer exponents always count as lossy. Integer ones count
     * only when a non-zero digit lies past the fifth significant digit, so "12345678901" is lossy
     * and "1000000" is not.
     */
    private static boolean compactExponentLosesPrecision(String exponent) {
        if (!exponent.matches("[+-]?\\d+")) {
            return true;
        }
        String digits = exponent.replaceFirst("^[+-]", "");
        int zeroPrefix = 0;
        while (zeroPrefix < digits.length() && digits.charAt(zeroPrefix) == '0') {
            zeroPrefix++;
        }
        if (zeroPrefix == digits.length()) {
            return false;
        }
        digits = digits.substring(zeroPrefix);
        if (digits.length() <= 5) {
            return false;
        }
        for (int index = 5; index < digits.length(); index++) {
            if (digits.charAt(index) != '0') {
                return true;
            }
        }
        return false;
    }

    private static String markApproximate(String display, boolean approximate) {
        return approximate ? APPROXIMATE_PREFIX + display : display;
    }
}
