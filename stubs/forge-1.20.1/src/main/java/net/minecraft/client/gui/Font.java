// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joml.Matrix4f;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * A plain font: every character is {@link #CHAR_WIDTH} pixels wide and a line is 9 high.
 * Drawing records the string (see {@link GuiGraphics#drawnText()}).
 */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9;
    public final int lineHeight = 9;
    public final int f_92714_ = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    /** The characters of a sequence, without styles. */
    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.m_13731_((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public int m_92895_(String text) {
        return splitter.width(text);
    }

    public int width(String text) {
        return m_92895_(text);
    }

    public int m_92852_(FormattedText text) {
        return splitter.width(text.getString());
    }

    public int width(FormattedText text) {
        return m_92852_(text);
    }

    public int m_92724_(FormattedCharSequence text) {
        return splitter.width(plain(text));
    }

    public int width(FormattedCharSequence text) {
        return m_92724_(text);
    }

    public StringSplitter m_92865_() {
        return splitter;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int width) {
        return splitter.head(text, width);
    }

    public FormattedText m_92854_(FormattedText text, int width) {
        return splitter.m_92389_(text, width, Style.f_131099_);
    }

    /** Breaks text into lines no wider than the width (see {@link StringSplitter}), keeping styles. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.m_92414_(text, width, Style.f_131099_)) {
            lines.add(sequence(line));
        }
        return lines;
    }

    /** The characters of the text, each with its style. */
    private static FormattedCharSequence sequence(FormattedText text) {
        return sink -> {
            int[] position = {0};
            return text.m_7451_((style, piece) -> {
                for (int i = 0; i < piece.length(); ) {
                    int codePoint = piece.codePointAt(i);
                    if (!sink.m_6411_(position[0], style, codePoint)) {
                        return Optional.of(Boolean.FALSE);
                    }
                    int size = Character.charCount(codePoint);
                    position[0] += size;
                    i += size;
                }
                return Optional.empty();
            }, Style.f_131099_).isEmpty();
        };
    }

    public List<FormattedCharSequence> split(FormattedText text, int width) {
        return m_92923_(text, width);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        String plain = plain(text);
        GuiGraphics.record(plain);
        return (int) x + m_92895_(plain) + (shadow ? 1 : 0);
    }

    /** How text is layered when drawn in the world. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
