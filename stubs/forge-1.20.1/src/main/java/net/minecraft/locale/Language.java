// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current language: key to text. It starts empty (the mod ships no language files); the host may
 * add entries with {@link #put}.
 */
public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static Language m_128107_() {
        return INSTANCE;
    }

    public static Language getInstance() {
        return m_128107_();
    }

    public void put(String key, String text) {
        entries.put(key, text);
    }

    public boolean m_6722_(String key) {
        return entries.containsKey(key);
    }

    public boolean has(String key) {
        return m_6722_(key);
    }

    public String m_6834_(String key) {
        return entries.getOrDefault(key, key);
    }

    public String getOrDefault(String key) {
        return m_6834_(key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    /** The text as a character sequence in display order (left to right). */
    public FormattedCharSequence m_5536_(FormattedText text) {
        return FormattedCharSequence.m_13696_(text);
    }
}
