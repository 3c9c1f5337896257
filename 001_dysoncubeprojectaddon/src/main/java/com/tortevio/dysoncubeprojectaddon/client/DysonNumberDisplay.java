package com.tortevio.dysoncubeprojectaddon.client;

import com.tortevio.dysoncubeprojectaddon.mining.MiningQuantityDisplay;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.math.BigDecimal;

import net.minecraft.client.resources.I18n;

/**
 * How the Dyson screens show large numbers. Up to 10^20 both modes use the mining screen's short
 * form (K to E); past it, named mode writes a suffix per thousand-group up to 10^302 and
 * scientific mode writes the exponent. The guide's unit button switches the mode for the session.
 */
@SideOnly(Side.CLIENT)
public final class DysonNumberDisplay {
    /** Metric prefixes for 10^(3i), i = 0..10. */
    private static final String[] METRIC = {"", "K", "M", "G", "T", "P", "E", "Z", "Y", "R", "Q"};
    /** Short-scale Latin parts: 10^(3i) is the (i-1)th -illion, units then tens, e.g. 10^36 "UDc". */
    private static final String[] UNITS = {"", "U", "D", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No"};
    private static final String[] TENS = {"", "Dc", "Vg", "Tg", "Qag", "Qig", "Sxg", "Spg", "Ocg", "Nog"};
    /** The short form already names groups up to E; named mode takes over from Z (10^21). */
    private static final int FIRST_NAMED = 7;
    private static final int LAST_NAMED = 100;

    private static boolean named = true;

    private DysonNumberDisplay() {
    }

    /**
     * Formats a number from a view, keeping a trailing " FE". Text that was cut ("..." or "…")
     * or that is not a number is returned as it came, since its size can't be known.
     */
    public static String energy(String number) {
        if (number == null || number.isEmpty()) return "0";
        String unit = number.endsWith(" FE") ? " FE" : "";
        String value = number.substring(0, number.length() - unit.length()).trim();
        if (value.endsWith("...") || value.endsWith("…")) return number;
        return (named ? named(value) : MiningQuantityDisplay.compact(value)) + unit;
    }

    public static void toggle() {
        named = !named;
    }

    /** The unit button's text, naming the current mode. */
    public static String label() {
        return I18n.func_135052_a("guide.dysoncubeproject.units." + (named ? "named" : "scientific"));
    }

    /**
     * The suffix for 10^(3i), so that "1" + suffix(i) reads 10^(3i): metric up to i = 10, then
     * Latin names up to i = 100 (10^300, "NoNog"); beyond that the plain exponent "E" + 3i.
     */
    public static String suffix(int i) {
        if (i >= 0 && i < METRIC.length) return METRIC[i];
        if (i < 0 || i > LAST_NAMED) return "E" + 3L * i;
        int illion = i - 1;
        return UNITS[illion % 10] + TENS[illion / 10];
    }

    private static String named(String value) {
        BigDecimal parsed;
        try {
            parsed = new BigDecimal(value).stripTrailingZeros();
        } catch (NumberFormatException malformed) {
            return value;
        }
        long group = ((long) parsed.precision() - parsed.scale() - 1L) / 3L;
        if (parsed.signum() == 0 || group < FIRST_NAMED || group > LAST_NAMED) {
            return MiningQuantityDisplay.compact(value);
        }
        // Scaled to between 10^3 and 10^6, the short form writes the leading digits with a "K",
        // rounded as everywhere else; the K is then swapped for the group's own suffix.
        String thousands = MiningQuantityDisplay.compact(
                parsed.scaleByPowerOfTen(-3 * (int) (group - 1)).toPlainString());
        return thousands.substring(0, thousands.length() - 1) + suffix((int) group);
    }
}
