// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

/** Styled code points handed to a sink in order; accept returns false when the sink stopped early. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;
    FormattedCharSequence EMPTY = f_13691_;

    boolean m_13731_(FormattedCharSink sink);

    default boolean accept(FormattedCharSink sink) {
        return m_13731_(sink);
    }

    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            int position = 0;
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.m_6411_(position++, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence forward(String text, Style style) {
        return m_13714_(text, style);
    }

    /** The pieces of {@code text} in order. */
    static FormattedCharSequence m_13696_(FormattedText text) {
        return sink -> text.m_7451_((style, piece) ->
                m_13714_(piece, style).m_13731_(sink) ? Optional.empty() : Optional.of(Boolean.FALSE), Style.f_131099_).isEmpty();
    }
}
