// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Text measuring and drawing without glyphs: every character is {@link #CHAR_WIDTH} px wide (formatting codes,
 * "\u00a7" plus one character, take none), and every string drawn is appended to {@link #drawn}, so a screen's
 * output can be read (and cleared) by whoever holds the renderer.
 */
public class FontRenderer {
    public static final int CHAR_WIDTH = 6;

    /** FONT_HEIGHT */
    public int field_78288_b = 9;
    /** Every string drawn, in drawing order (split strings line by line). */
    public final List<String> drawn = new ArrayList<>();

    /** drawString: returns the x after the text */
    public int func_78276_b(String text, int x, int y, int color) { return draw(text, x, y, color, false); }

    /** drawStringWithShadow */
    public int func_78261_a(String text, int x, int y, int color) { return draw(text, x, y, color, true); }

    private int draw(String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        drawn.add(text);
        return x + func_78256_a(text) + (shadow ? 1 : 0);
    }

    /** drawSplitString: wraps the text to the width and draws each line below the last */
    public void func_78279_b(String text, int x, int y, int wrapWidth, int color) {
        for (String line : func_78271_c(text, wrapWidth)) {
            func_78276_b(line, x, y, color);
            y += field_78288_b;
        }
    }

    /** getStringWidth */
    public int func_78256_a(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else width += CHAR_WIDTH;
        }
        return width;
    }

    /** trimStringToWidth: the longest start of the text that fits the width */
    public String func_78269_a(String text, int width) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            if (text.charAt(end) == '\u00a7' && end + 1 < text.length()) {
                end += 2;
                continue;
            }
            if (used + CHAR_WIDTH > width) break;
            used += CHAR_WIDTH;
            end++;
        }
        return text.substring(0, end);
    }

    /**
     * listFormattedStringToWidth: splits at newlines, then wraps each part at the last space that fits (or mid-word
     * when a word alone is too wide).
     */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String part : text.split("\n", -1)) {
            String rest = part;
            while (func_78256_a(rest) > width) {
                String fits = func_78269_a(rest, width);
                int cut = rest.charAt(fits.length()) == ' ' ? fits.length() : fits.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fits.length());
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).replaceFirst("^ ", "");
            }
            lines.add(rest);
        }
        return lines;
    }
}
