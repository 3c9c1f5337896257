// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures and breaks text with a fixed width per character. Lines break at newlines, and at the
 * last space that fits (the space is dropped); a word wider than the line is cut. Styles are kept.
 */
public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * charWidth;
    }

    /** The longest start of the text no wider than the width. */
    public String head(String text, int width) {
        int fit = Math.max(0, width) / charWidth;
        int count = text.codePointCount(0, text.length());
        return fit >= count ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    public float m_92336_(FormattedCharSequence text) {
        int[] count = new int[1];
        text.m_13731_((position, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * charWidth;
    }

    /** The longest start of the text no wider than the width, with its styles. */
    public FormattedText m_92389_(FormattedText text, int width, Style style) {
        List<Run> runs = runs(text, style);
        return slice(runs, 0, head(plain(runs), width).length());
    }

    public List<FormattedText> m_92414_(FormattedText text, int width, Style style) {
        List<Run> runs = runs(text, style);
        List<FormattedText> lines = new ArrayList<>();
        for (int[] range : lineRanges(plain(runs), width)) {
            lines.add(slice(runs, range[0], range[1]));
        }
        return lines;
    }

    public List<FormattedText> splitLines(FormattedText text, int width, Style style) {
        return m_92414_(text, width, style);
    }

    /** Start and end (exclusive) of each line of the text. */
    private List<int[]> lineRanges(String text, int width) {
        List<int[]> ranges = new ArrayList<>();
        int start = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            int end = newline < 0 ? text.length() : newline;
            int at = start;
            do {
                String rest = text.substring(at, end);
                String line = head(rest, width);
                int next;
                if (line.length() < rest.length()) {
                    int space = line.lastIndexOf(' ');
                    if (space > 0) {
                        line = line.substring(0, space);
                    } else if (line.isEmpty()) {
                        line = rest.substring(0, rest.offsetByCodePoints(0, 1));
                    }
                }
                ranges.add(new int[] {at, at + line.length()});
                next = at + line.length();
                if (next < end && text.charAt(next) == ' ') {
                    next++;
                }
                at = next;
            } while (at < end);
            if (newline < 0) {
                return ranges;
            }
            start = newline + 1;
        }
    }

    private record Run(Style style, String text) {
    }

    private static List<Run> runs(FormattedText text, Style style) {
        List<Run> runs = new ArrayList<>();
        text.m_7451_((runStyle, piece) -> {
            runs.add(new Run(runStyle, piece));
            return Optional.empty();
        }, style);
        return runs;
    }

    private static String plain(List<Run> runs) {
        StringBuilder out = new StringBuilder();
        runs.forEach(run -> out.append(run.text()));
        return out.toString();
    }

    /** The characters from start to end, each piece keeping its style. */
    private static FormattedText slice(List<Run> runs, int start, int end) {
        List<FormattedText> parts = new ArrayList<>();
        int offset = 0;
        for (Run run : runs) {
            int from = Math.max(start, offset);
            int to = Math.min(end, offset + run.text().length());
            if (from < to) {
                parts.add(FormattedText.m_130762_(run.text().substring(from - offset, to - offset), run.style()));
            }
            offset += run.text().length();
        }
        return FormattedText.m_130768_(parts);
    }
}
