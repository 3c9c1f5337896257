/*
 * Draws an exact-amount label in the bottom-right corner of a 16-pixel item slot, split into up to
 * three lines that are each scaled down to fit about 17 pixels. labelLines decides whether a label
 * can be shown at all. It rejects blank, truncated, non-finite and some suffixed labels, splits a
 * mantissa from an 'E' exponent, and wraps each part by measured width. render draws the lines
 * from last to first, stacking them upward.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class AE2ExactAmountOverlay {
    private AE2ExactAmountOverlay() {
    }

    public static void render(
            GuiGraphics graphics,
            Font font,
            float x,
            float y,
            String label,
            boolean altStackRendering) {
        // The wrap limit is 32 unscaled pixels, and a label needing more than three lines is not
        // drawn at all.
        List<String> lines = labelLines(label, font::width, 32);
        if (lines.isEmpty() || lines.size() > 3) {
            return;
        }
        float startY = y + 16.0F;
        // The last line sits at y + 16 and each earlier line is placed above it by its own scaled
        // line height.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            int width = font.width(line);
            float scale = labelScale(width, altStackRendering);
            if (lines.size() == 3) {
                scale = Math.min(scale, 0.666F);
            }
            graphics.pose().pushPose();
            // The translation goes to the slot's right edge at z 200, and drawing at (-width,
            // -lineHeight) right-aligns and bottom-aligns the text in scaled space.
            graphics.pose().translate(x + 17.0F, startY, 200.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(Objects.requireNonNull(font), line, -width, -font.lineHeight, 0xFFFFFF, true);
            graphics.pose().popPose();
            startY -= font.lineHeight * scale;
        }
    }

    static float labelScale(int width, boolean altStackRendering) {
        float fixed = altStackRendering ? 0.85F : 0.666F;
        // For example, width 34 gives 17/34 = 0.5, which is below the cap, while width 10 gives
        // 1.7, which is capped at 0.666 (0.85 in alt mode); max(1, ...) avoids dividing by zero
        // for an empty line.
        return Math.min(fixed, 17.0F / Math.max(1, width));
    }

    static List<String> labelLines(String label, ToIntFunction<String> width, int limitPixels) {
        // Ellipses, the literal "Long.MAX_VALUE", infinity, NaN and labels ending in P or E are
        // all refused outright.
        if (label == null || label.isBlank() || limitPixels <= 0 || label.contains("...") || label.contains("…")
                || label.equals("Long.MAX_VALUE") || label.equalsIgnoreCase("infinity") || label.equalsIgnoreCase("nan")
                || label.endsWith("P") || label.endsWith("E")) {
            return List.of();
        }
        int exponent = label.indexOf('E');
        if (exponent > 0 && exponent == label.length() - 1) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        // For example, "1.5E12" wraps "1.5" and "E12" separately, so the exponent always starts a
        // new line; a label whose first 'E' is at index 0 is wrapped whole.
        if (exponent > 0) {
            appendWrapped(lines, label.substring(0, exponent), width, limitPixels);
            appendWrapped(lines, label.substring(exponent), width, limitPixels);
        } else {
            appendWrapped(lines, label, width, limitPixels);
        }
        return String.join("", lines).equals(label) ? List.copyOf(lines) : List.of();
    }

    private static void appendWrapped(List<String> lines, String text, ToIntFunction<String> width, int limit) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            String candidate = line.toString() + ch;
            // The non-empty check means a single character wider than the limit still gets a line
            // of its own; with 6-pixel characters and limit 32, five fit (30) and the sixth (36)
            // starts a new line.
            if (!line.isEmpty() && width.applyAsInt(candidate) > limit) {
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(ch);
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
    }
}
