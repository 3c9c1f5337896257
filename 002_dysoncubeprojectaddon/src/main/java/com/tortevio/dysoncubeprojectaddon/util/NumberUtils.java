package com.tortevio.dysoncubeprojectaddon.util;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Text forms of the mod's big numbers.
 *
 * <p>The compact form is the same on both sides: below 1000 the exact value, up to
 * 10^21 a three-digit group with a unit letter (K to E) and at most one cut decimal ("1.2M"),
 * above that five significant digits and the exponent ("1.2346E26"). Exponents of any size are
 * kept, since a BigNumber's exponent is itself unbounded. AE2 amounts have a form of their own
 * ({@link #getAeCompactAmount}), the one ME terminal slots can lay out.</p>
 *
 * <p>The display form follows the client's number mode, toggled by the unit button of the hub and
 * the guide: named mode writes a suffix per thousand-group up to 10^300 (metric up to Q = 10^30,
 * then the Latin names of the guide's suffix tables), scientific mode writes the compact form.</p>
 */
public final class NumberUtils {
    /** Metric prefixes for 10^(3i), i = 0..10. */
    private static final String[] METRIC = {"", "K", "M", "G", "T", "P", "E", "Z", "Y", "R", "Q"};
    /** Latin units of the -illions, and their tens alone ("Dc" = 10^33) or after a unit ("Ud" = 10^36). */
    private static final String[] LATIN_UNITS = {"", "U", "D", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No"};
    private static final String[] LATIN_TENS = {"", "Dc", "Vg", "Tg", "Qag", "Qig", "Sxg", "Spg", "Ocg", "Nog"};
    private static final String[] LATIN_TENS_JOINED = {"", "d", "vg", "tg", "qag", "Qig", "Sxg", "Spg", "Ocg", "Nog"};
    /** The compact form names groups up to E (10^18); named mode takes over from Z (10^21) to NoNog (10^300). */
    private static final int FIRST_NAMED_GROUP = 7;
    private static final int LAST_NAMED_GROUP = 100;
    private static final int COMPACT_UNIT_GROUPS = 7;
    private static final MathContext SIGNIFICANT = new MathContext(5, RoundingMode.HALF_UP);
    /** AE2 labels never show more than is stored, so their three digits are cut, not rounded. */
    private static final MathContext AE_SIGNIFICANT = new MathContext(3, RoundingMode.DOWN);
    /** Whole numbers up to this many digits are written out by the calculation forms (chosen: fits the hub's "1E" line). */
    private static final int PLAIN_CALCULATION_DIGITS = 9;
    /** Whole storage counts up to this many digits (a long's worth) are written out exactly (chosen value). */
    private static final int PLAIN_INTEGER_DIGITS = 18;
    private static final String ENERGY_UNIT = " FE";
    private static final Pattern NUMBER = Pattern.compile("([+-]?\\d+(?:\\.\\d+)?)(?:[Ee]([+-]?\\d+))?");
    /** A coefficient followed by E and a signed, plain or parenthesised exponent. */
    private static final Pattern SCIENTIFIC = Pattern.compile("(\\d(?:\\.\\d+)?)[Ee](?=[-+(\\d])");

    private static boolean named = true;

    private NumberUtils() {
    }

    // ---- compact form (mode-independent) ----

    /** The compact form of an energy or item amount, without unit. */
    public static String getCompactBigNumber(BigNumber value) {
        return compact(value.getCoefficient(), value.toBigIntegerExponent());
    }

    /**
     * AE2 amounts (ME terminal slot labels, the mining screen's rules): below 1000 the exact value,
     * else three significant digits, cut, and the exponent ("3E15", "1.23E5"), which the slot overlay
     * lays out with the exponent on its own line; the text itself when it is no number.
     */
    public static String getAeCompactAmount(String exactValue) {
        Scientific parsed = Scientific.parse(exactValue);
        if (parsed == null) return exactValue;
        if (parsed.exponent.compareTo(BigInteger.valueOf(3L)) < 0) return compact(parsed.coefficient, parsed.exponent);
        return parsed.coefficient.round(AE_SIGNIFICANT).stripTrailingZeros().toPlainString() + "E" + parsed.exponent;
    }

    /** Crafting counts: exact while the count fits a long, otherwise the compact form. */
    public static String getCompactCraftingAmount(BigNumber value) {
        var exact = value.getExactEnergyLong();
        return exact.isPresent() ? Long.toString(exact.getAsLong()) : getCompactBigNumber(value);
    }

    // ---- calculation forms: exact when short, scientific when long ----

    /** A whole-number calculation string: written out up to nine digits, else "d.ddddEn". */
    public static String getCompactAbsoluteCalculation(String calculation) {
        return calculation(calculation, PLAIN_CALCULATION_DIGITS);
    }

    /** As {@link #getCompactAbsoluteCalculation}, for a storage calculation string that may end in " FE". */
    public static String getCompactAbsoluteStorageCalculation(String calculation) {
        return calculation(withoutUnit(calculation), PLAIN_CALCULATION_DIGITS);
    }

    /** The exact energy of a BigNumber in calculation form, without its " FE". */
    public static String getCompactBigNumberStorageCalculation(BigNumber value) {
        return getCompactAbsoluteStorageCalculation(value.toCalculationString());
    }

    /** An exact storage count: written out up to eighteen digits, else "d.ddddEn". */
    public static String getScientificInteger(AbsoluteInteger value) {
        return calculation(value.toCalculationString(), PLAIN_INTEGER_DIGITS);
    }

    /**
     * Spells out the scientific parts of a shown amount for a tooltip ("1.5E20" gives
     * "1.5 × 10^20", "2E(1.2E40)" gives "2 × 10^(1.2 × 10^40)"); null when it has none.
     */
    @Nullable
    public static String getScientificNotationExplanation(String shown) {
        if (shown == null) return null;
        Matcher matcher = SCIENTIFIC.matcher(shown);
        if (!matcher.find()) return null;
        return matcher.replaceAll("$1 \u00d7 10^");
    }

    // ---- display form (client mode) ----

    /**
     * Formats a number from a view in the current mode, keeping a trailing " FE". Text that was cut
     * ("..." or "…") or that is no number (an already named amount) is returned as it came.
     */
    public static String getDisplayAmount(String number) {
        if (number == null || number.isEmpty()) return "0";
        String unit = number.endsWith(ENERGY_UNIT) ? ENERGY_UNIT : "";
        String value = number.substring(0, number.length() - unit.length()).trim();
        if (value.endsWith("...") || value.endsWith("\u2026")) return number;
        Scientific parsed = Scientific.parse(value);
        if (parsed == null) return number;
        return (named ? named(parsed) : compact(parsed.coefficient, parsed.exponent)) + unit;
    }

    /** An exact whole number in the current mode. */
    public static String getDisplayAbsoluteInteger(AbsoluteInteger value) {
        return getDisplayAmount(value.toCalculationString());
    }

    /** A "done / total" pair with both sides in the current mode; text without " / " is one amount. */
    public static String getDisplayProgressPair(String pair) {
        int separator = pair.indexOf(" / ");
        if (separator < 0) return getDisplayAmount(pair.trim());
        return getDisplayAmount(pair.substring(0, separator).trim()) + " / "
                + getDisplayAmount(pair.substring(separator + 3).trim());
    }

    /** Switches between named and scientific mode for this session. */
    public static void toggleDisplayMode() {
        named = !named;
    }

    /** The unit button's text, naming the current mode. */
    public static Component getDisplayModeLabel() {
        return Component.m_237115_("guide.dysoncubeproject.units." + (named ? "named" : "scientific"));
    }

    // ---- internals ----

    /**
     * The suffix for 10^(3i): metric up to i = 10, then the Latin -illion names of the guide's
     * tables up to i = 100 ("NoNog", 10^300).
     */
    private static String suffix(int group) {
        if (group < METRIC.length) return METRIC[group];
        int illion = group - 1;
        int units = illion % 10;
        int tens = illion / 10;
        return units == 0 ? LATIN_TENS[tens] : LATIN_UNITS[units] + LATIN_TENS_JOINED[tens];
    }

    private static String named(Scientific value) {
        if (value.coefficient.signum() == 0 || value.exponent.signum() < 0
                || value.exponent.compareTo(BigInteger.valueOf(3L * LAST_NAMED_GROUP + 2)) > 0) {
            return compact(value.coefficient, value.exponent);
        }
        int group = value.exponent.intValue() / 3;
        if (group < FIRST_NAMED_GROUP) return compact(value.coefficient, value.exponent);
        // Scaled to between 10^3 and 10^6, the compact form writes the leading digits with a "K",
        // cut as everywhere else; the K is then swapped for the group's own suffix.
        String thousands = compact(value.coefficient, value.exponent.subtract(BigInteger.valueOf(3L * (group - 1))));
        return thousands.substring(0, thousands.length() - 1) + suffix(group);
    }

    /** The compact form of coefficient x 10^exponent (any coefficient; normalised here). */
    private static String compact(BigDecimal coefficient, BigInteger exponent) {
        Scientific value = Scientific.of(coefficient, exponent);
        if (value.coefficient.signum() == 0) return "0";
        if (value.exponent.compareTo(BigInteger.valueOf(3L)) < 0) {
            return value.coefficient.scaleByPowerOfTen(value.exponent.intValue()).stripTrailingZeros().toPlainString();
        }
        if (value.exponent.compareTo(BigInteger.valueOf(3L * COMPACT_UNIT_GROUPS)) < 0) {
            // 1234567 has exponent 6 and group 2, giving 1.234567; below ten keeps one cut
            // decimal ("1.2M"), 12345 gives "12K".
            int exp = value.exponent.intValue();
            int group = exp / 3;
            BigDecimal scaled = value.coefficient.scaleByPowerOfTen(exp - 3 * group);
            int decimals = scaled.abs().compareTo(BigDecimal.TEN) < 0 ? 1 : 0;
            return scaled.setScale(decimals, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + METRIC[group];
        }
        return scientific(value);
    }

    /** Whole numbers of up to plainDigits digits as plain text, longer ones in scientific form. */
    private static String calculation(String text, int plainDigits) {
        Scientific value = Scientific.parse(text);
        if (value == null) return text;
        if (value.coefficient.signum() == 0) return "0";
        if (value.exponent.compareTo(BigInteger.valueOf(plainDigits)) < 0) {
            return value.coefficient.scaleByPowerOfTen(value.exponent.intValue()).stripTrailingZeros().toPlainString();
        }
        return scientific(value);
    }

    /** Five significant digits, rounded half up, and the exponent: "1.2346E26". */
    private static String scientific(Scientific value) {
        Scientific rounded = Scientific.of(value.coefficient.round(SIGNIFICANT), value.exponent);
        return rounded.coefficient.stripTrailingZeros().toPlainString() + "E" + rounded.exponent;
    }

    private static String withoutUnit(String text) {
        String trimmed = text.trim();
        return trimmed.endsWith(ENERGY_UNIT.trim()) ? trimmed.substring(0, trimmed.length() - 2).trim() : trimmed;
    }

    /** coefficient x 10^exponent with 1 <= |coefficient| < 10 (or zero), the exponent unbounded. */
    private record Scientific(BigDecimal coefficient, BigInteger exponent) {
        static Scientific of(BigDecimal coefficient, BigInteger exponent) {
            if (coefficient.signum() == 0) return new Scientific(BigDecimal.ZERO, BigInteger.ZERO);
            BigDecimal stripped = coefficient.stripTrailingZeros();
            int shift = stripped.precision() - stripped.scale() - 1;
            return new Scientific(stripped.scaleByPowerOfTen(-shift), exponent.add(BigInteger.valueOf(shift)));
        }

        /** Plain or scientific decimal text ("12.5", "1.2346E26"); null for anything else. */
        @Nullable
        static Scientific parse(String text) {
            if (text == null) return null;
            Matcher matcher = NUMBER.matcher(text.trim());
            if (!matcher.matches()) return null;
            BigInteger exponent = matcher.group(2) == null ? BigInteger.ZERO : new BigInteger(matcher.group(2));
            return of(new BigDecimal(matcher.group(1)), exponent);
        }
    }
}
