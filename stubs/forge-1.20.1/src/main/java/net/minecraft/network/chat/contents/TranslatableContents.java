// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A translation key with arguments. The text is the language's pattern for the key (else the fallback)
 * with %s / %n$s filled by the arguments. Without either, the key itself is shown, followed by the
 * arguments in brackets so their values stay readable.
 */
public final class TranslatableContents implements ComponentContents {
    /**
     * The real class accepts only %s and %% and treats %d as a format error; this stub fills %d
     * like %s.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public String getKey() {
        return m_237508_();
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] m_237523_() {
        return args;
    }

    public Object[] getArgs() {
        return m_237523_();
    }

    private static String argText(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    /** The text with arguments filled in. */
    String resolve() {
        Language language = Language.m_128107_();
        String pattern = language.m_6722_(key) ? language.m_6834_(key) : fallback;
        // With no translation and no fallback, the real class uses the key itself as the pattern
        // and never appends the arguments in brackets.
        if (pattern == null) {
            if (args.length == 0) return key;
            StringBuilder out = new StringBuilder(key).append('[');
            for (int i = 0; i < args.length; i++) out.append(i == 0 ? "" : ", ").append(argText(args[i]));
            return out.append(']').toString();
        }
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0;
        int end = 0;
        while (m.find()) {
            out.append(pattern, end, m.start());
            end = m.end();
            if ("%".equals(m.group(2))) {
                out.append('%');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index past the arguments gives an empty string here, where the real class fails
            // the format and shows the untranslated pattern.
            out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
        }
        return out.append(pattern.substring(end)).toString();
    }

    @Override
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.m_7164_(style, resolve());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
