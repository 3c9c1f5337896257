package com.tortevio.dysoncubeprojectaddon.overhaul;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The star the spheres currently wrap. Saved and sent to clients as one text line, so it must read
 * back from whatever a save or a packet holds.
 */
public class StarData {
    /** Every save starts at the Sun; its power is one solar luminosity in FE. */
    public static final StarData SUN = new StarData("SUN", "Sun", 1.0D, 1.0D, 5772.0D, 3.828E26D, false);

    private static final String SEPARATOR = "|";

    private final String type;
    private final String displayName;
    private final double radiusInRSun;
    private final double massInMSun;
    private final double temperatureK;
    private final double basePowerFE;
    private final boolean special;

    public StarData(String type, String displayName, double radiusInRSun, double massInMSun,
                    double temperatureK, double basePowerFE, boolean special) {
        this.type = type == null ? "" : type;
        this.displayName = displayName == null ? "" : displayName;
        this.radiusInRSun = radiusInRSun;
        this.massInMSun = massInMSun;
        this.temperatureK = temperatureK;
        this.basePowerFE = basePowerFE;
        this.special = special;
    }

    public String type() { return type; }
    public String displayName() { return displayName; }
    public double radiusInRSun() { return radiusInRSun; }
    public double massInMSun() { return massInMSun; }
    public double temperatureK() { return temperatureK; }
    public double basePowerFE() { return basePowerFE; }
    public boolean isSpecial() { return special; }

    /**
     * The star's name in the player's language: key "star.dysoncubeproject.<type>", falling back to
     * the stored name, so custom stars from the config show the name they were given.
     */
    public Component localizedDisplayName() {
        return Component.m_264568_("star.dysoncubeproject." + type.toLowerCase(Locale.ROOT), displayName);
    }

    /**
     * Fields in constructor order joined by "|", e.g. "SUN|Sun|1.0|1.0|5772.0|3.828E26|false".
     * Double.toString reads back to the same double.
     */
    public String serializeToString() {
        return type + SEPARATOR + displayName + SEPARATOR + radiusInRSun + SEPARATOR + massInMSun
                + SEPARATOR + temperatureK + SEPARATOR + basePowerFE + SEPARATOR + special;
    }

    /**
     * Reads serializeToString's text; null when it is missing or malformed, so callers choose
     * their own fallback. The name is everything between the first and the last five fields, so a
     * "|" in a name survives.
     */
    public static StarData deserializeFromString(String text) {
        if (text == null || text.isEmpty()) return null;
        String[] parts = text.split("\\|", -1);
        int n = parts.length;
        if (n < 7 || parts[0].isEmpty()) return null;
        String special = parts[n - 1];
        if (!"true".equals(special) && !"false".equals(special)) return null;
        try {
            double radius = Double.parseDouble(parts[n - 5]);
            double mass = Double.parseDouble(parts[n - 4]);
            double temperature = Double.parseDouble(parts[n - 3]);
            double power = Double.parseDouble(parts[n - 2]);
            String name = String.join(SEPARATOR, Arrays.copyOfRange(parts, 1, n - 5));
            return new StarData(parts[0], name, radius, mass, temperature, power, Boolean.parseBoolean(special));
        } catch (NumberFormatException malformed) {
            return null;
        }
    }
}
