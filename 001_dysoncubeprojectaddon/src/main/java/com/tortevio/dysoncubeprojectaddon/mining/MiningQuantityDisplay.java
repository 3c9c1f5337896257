/*
 * Turns a decimal string into a short label. Values below 1000 in magnitude are returned
 * unchanged, larger values up to the E unit get a K to E suffix with truncated digits, and
 * anything bigger uses five significant digits in E notation.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/// Shortens arbitrarily large exact quantities for dense screens.
public final class MiningQuantityDisplay {

    private static final String[] UNITS = { "", "K", "M", "G", "T", "P", "E" };
    private static final MathContext SCIENTIFIC_PRECISION = new MathContext(5, RoundingMode.HALF_UP);

    private MiningQuantityDisplay() {
    }

    public static String compact(String exactValue) {
        if (exactValue.isEmpty()) {
            return "0";
        }
        try {
            BigDecimal value = new BigDecimal(exactValue).stripTrailingZeros();
            if (value.signum() == 0) {
                return "0";
            }
            // Decimal exponent of the leading digit: 12345 has precision 5 and scale 0, which
            // gives 4.
            long exponentLong = (long) value.precision() - (long) value.scale() - 1L;
            if (exponentLong < 3) {
                return exactValue;
            }
            long groupLong = exponentLong / 3L;
            if (groupLong < UNITS.length) {
                int group = (int) groupLong;
                // For example, 12345 is in group 1, scales to 12.345, keeps no decimals and gives
                // "12K"; 1234 scales to 1.234, keeps one decimal and gives "1.2K".
                BigDecimal scaled = value.scaleByPowerOfTen(-3 * group);
                int decimals = scaled.abs().compareTo(BigDecimal.TEN) < 0 ? 1 : 0;
                return scaled.setScale(decimals, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                        + UNITS[group];
            }
            // Exponents of 21 and above land here, rounded HALF_UP to five significant digits;
            // 1.23456E25 becomes "1.2346E25".
            BigDecimal rounded = value.round(SCIENTIFIC_PRECISION).stripTrailingZeros();
            int exponent = Math.subtractExact(rounded.precision() - 1, rounded.scale());
            return rounded.scaleByPowerOfTen(-exponent).toPlainString() + "E" + exponent;
        } catch (NumberFormatException | ArithmeticException ignored) {
            // Preserve the original representation for malformed display input instead of corrupting it.
            return exactValue;
        }
    }
}
