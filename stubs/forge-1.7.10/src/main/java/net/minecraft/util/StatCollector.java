// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.util;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/** Translations from the lang entries put into {@link #TRANSLATIONS}; an unknown key translates to itself. */
public class StatCollector {
    public static final Map<String, String> TRANSLATIONS = new HashMap<>();

    /** translateToLocal */
    public static String func_74838_a(String key) { return TRANSLATIONS.getOrDefault(key, key); }

    /** translateToLocalFormatted */
    public static String func_74837_a(String key, Object... args) {
        String pattern = func_74838_a(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    /** canTranslate */
    public static boolean func_94522_b(String key) { return TRANSLATIONS.containsKey(key); }
}
