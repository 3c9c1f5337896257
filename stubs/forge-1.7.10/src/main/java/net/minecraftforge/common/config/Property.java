// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.common.config;

import java.util.List;

/** A value kept as text (a list as several); the typed getters parse it and fall back to the given default. */
public class Property {
    String value;
    List<String> list;
    String comment;
    private final Configuration owner;

    Property(Configuration owner, String value, List<String> list) {
        this.owner = owner;
        this.value = value;
        this.list = list;
    }

    public String getString() { return value; }

    public String[] getStringList() { return list == null ? new String[0] : list.toArray(new String[0]); }

    public boolean getBoolean(boolean fallback) {
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return fallback;
    }

    public int getInt(int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    public double getDouble(double fallback) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    public double getDouble() { return getDouble(0); }

    public void set(String value) {
        if (!value.equals(this.value)) owner.changed = true;
        this.value = value;
    }

    public void set(boolean value) { set(Boolean.toString(value)); }

    public void set(double value) { set(Double.toString(value)); }
}
