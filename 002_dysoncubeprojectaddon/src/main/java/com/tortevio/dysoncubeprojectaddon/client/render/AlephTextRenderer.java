/*
 * Draws formatted text, giving every aleph followed by subscript zero in the aleph font a special
 * treatment. `containsSymbol` first checks cheaply for such a pair. `draw` then splits the text
 * into plain runs, drawn as usual, and symbol pairs, drawn side by side along a shared cursor.
 * Each pair gets an outline, a pulsing enlarged ghost and an `AlephShimmer` tint, all timed by
 * `AlephShimmer`'s frame time. `sequence` rebuilds sub-sequences from the flattened glyphs, and a
 * per-thread flag keeps nested calls from reaching the drawing code.
 */
package com.tortevio.dysoncubeprojectaddon.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

import org.joml.Matrix4f;

public final class AlephTextRenderer {
    /**
     * Set for the whole of draw's body; any draw call on the same thread meanwhile returns null,
     * and remove in the finally clears it even if drawing throws.
     */
    private static final ThreadLocal<Boolean> DRAWING = ThreadLocal.withInitial(() -> false);
    private static final float OUTLINE_WIDTH = 0.55F;

    private AlephTextRenderer() {}

    private record Glyph(Style style, int codePoint) {}

    public static boolean isDrawing() {
        return DRAWING.get();
    }

    public static Integer draw(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
            Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode, int outlineColor, int light) {
        // Null means nothing was drawn here: either a nested call or text without the pair.
        if (isDrawing() || !containsSymbol(text)) return null;

        ArrayList<Glyph> glyphs = new ArrayList<>();
        text.m_13731_((position, style, codePoint) -> {
            glyphs.add(new Glyph(style, codePoint));
            return true;
        });

        DRAWING.set(true);
        try {
            float cursor = x;
            int segmentStart = 0;
            // Stops at size-1 so right always exists. Example a, aleph, zero, b: index 1 matches,
            // a is drawn, then the pair; segmentStart becomes 3, the extra increment skips the
            // zero, the loop ends and b is drawn as the tail.
            for (int index = 0; index < glyphs.size() - 1; index++) {
                Glyph left = glyphs.get(index);
                Glyph right = glyphs.get(index + 1);
                // The symbol is an aleph followed by a subscript zero, both in the aleph font.
                if (left.codePoint() != 0x2135 || right.codePoint() != 0x2080
                        || !"dysoncubeproject_addon:aleph".equals(left.style().m_131189_())
                        || !"dysoncubeproject_addon:aleph".equals(right.style().m_131189_())) continue;

                if (segmentStart < index) {
                    FormattedCharSequence plain = sequence(glyphs.subList(segmentStart, index), null);
                    font.m_272191_(plain, cursor, y, color, dropShadow, pose, buffers, mode, outlineColor, light);
                    cursor += font.m_92865_().m_92336_(plain);
                }

                List<Glyph> symbol = glyphs.subList(index, index + 2);
                // The display copy is restyled 0xFFFFFF and the outline copy 0; width is measured
                // on the display copy.
                FormattedCharSequence display = sequence(symbol, 0xFFFFFF);
                float width = font.m_92865_().m_92336_(display);
                drawSymbol(font, display, sequence(symbol, 0), cursor, y, width, color, dropShadow,
                        pose, buffers, mode, outlineColor, light);
                cursor += width;
                segmentStart = index + 2;
                index++;
            }

            if (segmentStart < glyphs.size()) {
                FormattedCharSequence plain = sequence(glyphs.subList(segmentStart, glyphs.size()), null);
                font.m_272191_(plain, cursor, y, color, dropShadow, pose, buffers, mode, outlineColor, light);
            }
            // End position comes from measuring the whole text, not from cursor, plus 1 when a
            // shadow is drawn.
            return (int) (x + font.m_92865_().m_92336_(text)) + (dropShadow ? 1 : 0);
        } finally {
            DRAWING.remove();
        }
    }

    private static void drawSymbol(Font font, FormattedCharSequence display, FormattedCharSequence outline, float x,
            float y, float width, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffers,
            Font.DisplayMode mode, int outlineColor, int light) {
        long start = AlephShimmer.frameTimeNanos();
        float pulse = AlephShimmer.pulse(start);
        // Colours whose top six bits are zero count as opaque: 0x00FFFFFF gives 255, 0x80FFFFFF
        // gives 128.
        int alpha = (color & 0xFC000000) == 0 ? 0xFF : color >>> 24;
        // Example: alpha 255 at pulse 1 gives 82, at pulse 0.5 gives 10; values of 3 or less skip
        // the ghost.
        int ghostAlpha = Math.round(alpha * 0.32F * pulse * pulse * pulse);
        if (ghostAlpha > 3) {
            // The ghost grows up to 1.28 by 1.32 and is drawn before the aura pass, which grows at
            // most 1.08 by 1.10.
            Matrix4f ghostPose = symbolPose(pose, x, y, width, 9.0F, 1.0F + 0.28F * pulse,
                    1.0F + 0.32F * pulse);
            drawOutline(font, outline, x, y, ghostAlpha << 24, ghostPose, buffers, mode, light);
            font.m_272191_(display, x, y, (ghostAlpha << 24) | 0xFFFFFF, false, ghostPose,
                    AlephShimmer.source(buffers, ghostPose, x, y), mode, 0, light);
        }

        Matrix4f aura = symbolPose(pose, x, y, width, 9.0F, 1.0F + 0.08F * pulse,
                1.0F + 0.10F * pulse);
        drawOutline(font, outline, x, y, alpha << 24, aura, buffers, mode, light);
        font.m_272191_(display, x, y, color, dropShadow, aura,
                AlephShimmer.source(buffers, aura, x, y), mode, outlineColor, light);
    }

    private static Matrix4f symbolPose(Matrix4f base, float x, float y, float width, float height, float xScale,
            float yScale) {
        // Scaling about the centre keeps the symbol in place; e.g. x 10, width 12, xScale 1.28
        // moves the left edge to 8.32.
        float centerX = x + width * 0.5F;
        float centerY = y + height * 0.5F;
        return new Matrix4f(base)
                .translate(centerX, centerY, 0.0F)
                .scale(xScale, yScale, 1.0F)
                .translate(-centerX, -centerY, 0.0F);
    }

    private static void drawOutline(Font font, FormattedCharSequence outline, float x, float y, int color,
            Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode, int light) {
        // Four unshadowed copies, shifted by OUTLINE_WIDTH left, right, up and down, form the
        // border.
        font.m_272191_(outline, x - OUTLINE_WIDTH, y, color, false, pose, buffers, mode, 0, light);
        font.m_272191_(outline, x + OUTLINE_WIDTH, y, color, false, pose, buffers, mode, 0, light);
        font.m_272191_(outline, x, y - OUTLINE_WIDTH, color, false, pose, buffers, mode, 0, light);
        font.m_272191_(outline, x, y + OUTLINE_WIDTH, color, false, pose, buffers, mode, 0, light);
    }

    private static boolean containsSymbol(FormattedCharSequence text) {
        SymbolProbe probe = new SymbolProbe();
        text.m_13731_(probe);
        return probe.found;
    }

    /**
     * Null keeps each glyph's style, otherwise m_178520_ restyles on every pass; positions advance
     * by Character.charCount and iteration stops once the sink returns false.
     */
    private static FormattedCharSequence sequence(List<Glyph> glyphs, Integer color) {
        return sink -> {
            int position = 0;
            for (Glyph glyph : glyphs) {
                Style style = color == null ? glyph.style() : glyph.style().m_178520_(color);
                if (!sink.m_6411_(position, style, glyph.codePoint())) return false;
                position += Character.charCount(glyph.codePoint());
            }
            return true;
        };
    }

    private static final class SymbolProbe implements FormattedCharSink {
        private boolean previousAleph;
        private boolean found;

        @Override
        public boolean m_6411_(int position, Style style, int codePoint) {
            // Same pair test as draw; returning false ends the scan at the first match, and any
            // other code point resets previousAleph.
            if (previousAleph && codePoint == 0x2080
                    && "dysoncubeproject_addon:aleph".equals(style.m_131189_())) {
                found = true;
                return false;
            }
            previousAleph = codePoint == 0x2135 && "dysoncubeproject_addon:aleph".equals(style.m_131189_());
            return true;
        }
    }
}
