/*
 * Shared ARGB palette and static drawing helpers for the addon's dark-themed screens. Rectangle
 * helpers build panels, cards, sidebar entries and progress bars from filled rectangles plus
 * outlines, painted back to front. Text helpers read the current pose's x scale, get a text scale
 * from DCPUiScale, and measure widths in the text's own units. They then push a pose scaled by
 * textScale/poseScale, so the net scale of the text equals the text scale. Item helpers turn a
 * registry id into a stack and draw it with its decorations, raised along z.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DCPUiTheme {
    /**
     * Colours are packed ARGB. BACKDROP's alpha byte 0xD9 lets what lies behind show through
     * slightly, while the surface and text colours use full alpha 0xFF.
     */
    public static final int BACKDROP = 0xD9080D13;
    public static final int SURFACE = 0xFF121820;
    public static final int SURFACE_RAISED = 0xFF1A2630;
    public static final int SURFACE_SELECTED = 0xFF263B4A;
    public static final int BORDER = 0xFF344B5A;
    public static final int BORDER_ACTIVE = 0xFF52B9D7;
    public static final int TEXT = 0xFFE8F0F3;
    public static final int TEXT_MUTED = 0xFF9AAAB4;
    public static final int CYAN = 0xFF64D5E8;
    public static final int BLUE = 0xFF84A7FF;
    public static final int GREEN = 0xFF8FDC9A;
    public static final int GOLD = 0xFFFFC96B;
    public static final int PURPLE = 0xFFB6A2FF;

    private DCPUiTheme() {
    }

    public static void drawBackdrop(GuiGraphics graphics, int width, int height) {
        graphics.m_280509_(0, 0, width, height, BACKDROP);
        // The second fill is laid over the first on the lower half only, starting at height / 2
        // (120 for a height of 240), so the bottom of the screen ends up darker.
        graphics.m_280509_(0, height / 2, width, height, 0xC60B1118);
    }

    public static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // The shadow is offset 3 pixels down and right and painted first. The surface then covers
        // all of it except a 3-pixel rim along the right and bottom.
        graphics.m_280509_(x + 3, y + 3, x + width + 3, y + height + 3, 0xA0000000);
        graphics.m_280509_(x, y, x + width, y + height, SURFACE);
        graphics.m_280637_(x, y, width, height, BORDER);
    }

    public static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, int accent) {
        drawPanel(graphics, x, y, width, height);
        // The outline is drawn again in the accent colour over the BORDER outline that the base
        // overload just painted.
        graphics.m_280637_(x, y, width, height, accent);
    }

    public static void drawCard(GuiGraphics graphics, int x, int y, int width, int height, int accent) {
        graphics.m_280509_(x, y, x + width, y + height, SURFACE_RAISED);
        graphics.m_280637_(x, y, width, height, accent);
        // This 3-pixel accent stripe is painted after the outline, so it covers the outline's left
        // edge.
        graphics.m_280509_(x, y, x + 3, y + height, accent);
    }

    public static void drawSidebarItem(GuiGraphics graphics, int x, int y, int width, int height, boolean selected,
            int accent) {
        // The selected flag picks the fill colour, whether the left stripe appears, and whether
        // the outline uses the accent or BORDER.
        graphics.m_280509_(x, y, x + width, y + height, selected ? SURFACE_SELECTED : SURFACE_RAISED);
        if (selected) {
            graphics.m_280509_(x, y, x + 3, y + height, accent);
        }
        graphics.m_280637_(x, y, width, height, selected ? accent : BORDER);
    }

    public static void drawProgressBar(GuiGraphics graphics, int x, int y, int width, int height, double progress,
            int accent) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF0B1117);
        graphics.m_280637_(x, y, width, height, BORDER);
        // Progress is clamped to 0..1 before scaling, and NaN rounds to 0. For example, width 100
        // and progress 0.456 give round(45.6) = 46 filled pixels.
        int filled = (int) Math.round(width * Math.max(0.0D, Math.min(1.0D, progress)));
        if (filled > 0) {
            // The fill is inset one pixel on the top, bottom and left, and ends at x + filled - 1.
            // At progress 1 and width 100 it stops at x + 99, inside the outline. A filled value
            // of 1 gives zero width.
            graphics.m_280509_(x + 1, y + 1, x + Math.max(1, filled - 1), y + height - 1, accent);
        }
    }

    public static void drawFitted(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color) {
        float poseScale = poseScale(graphics);
        float crispScale = crispTextScale(poseScale);
        int textWidth = font.m_92852_(text);
        // The layout width is converted to text units. Width 100 with poseScale 2 and crispScale 1
        // allows 200 units; the minimum of 1 keeps truncation defined for tiny or zero widths.
        int availableTextWidth = Math.max(1, Math.round(width * poseScale / crispScale));
        if (textWidth <= availableTextWidth) {
            drawAtScale(graphics, font, text, x, y, color, false, crispScale, poseScale);
            return;
        }
        // Room for the ellipsis is reserved before truncating, so the truncated text plus "…"
        // still fits within the available width.
        int ellipsisWidth = font.m_92895_("…");
        int availableWidth = Math.max(1, availableTextWidth - ellipsisWidth);
        FormattedText fitted = font.m_92854_(text, availableWidth);
        // The ellipsis is appended only when truncation actually shortened the text.
        if (font.m_92852_(fitted) < textWidth) {
            fitted = FormattedText.m_130773_(fitted, FormattedText.m_130775_("…"));
        }
        drawAtScaleFormatted(graphics, font, Language.m_128107_().m_5536_(fitted),
                x, y, color, false, crispScale, poseScale);
    }

    public static void drawRightFitted(GuiGraphics graphics, Font font, Component text, int right, int y, int width,
            int color, boolean shadow) {
        float poseScale = poseScale(graphics);
        float crispScale = crispTextScale(poseScale);
        int textWidth = font.m_92852_(text);
        int availableTextWidth = Math.max(1, Math.round(width * poseScale / crispScale));
        FormattedText fitted = text;
        if (textWidth > availableTextWidth) {
            int ellipsisWidth = font.m_92895_("…");
            int availableWidth = Math.max(1, availableTextWidth - ellipsisWidth);
            fitted = font.m_92854_(text, availableWidth);
            if (font.m_92852_(fitted) < textWidth) {
                fitted = FormattedText.m_130773_(fitted, FormattedText.m_130775_("…"));
            }
        }
        int fittedWidth = font.m_92852_(fitted);
        // The fitted width is converted back to layout units before right-aligning. A width of 60
        // units with crispScale 1 and poseScale 2 starts 30 units left of right.
        float fittedRight = right - fittedWidth * crispScale / poseScale;
        drawAtScaleFormatted(graphics, font, Language.m_128107_().m_5536_(fitted),
                fittedRight, y, color, shadow, crispScale, poseScale);
    }

    public static void drawCrispString(GuiGraphics graphics, Font font, Component text, int x, int y, int color,
            boolean shadow) {
        float poseScale = poseScale(graphics);
        drawAtScale(graphics, font, text, x, y, color, shadow, crispTextScale(poseScale), poseScale);
    }

    public static void drawCrispString(GuiGraphics graphics, Font font, FormattedCharSequence text, int x, int y,
            int color, boolean shadow) {
        float poseScale = poseScale(graphics);
        drawAtScaleFormatted(graphics, font, text, x, y, color, shadow, crispTextScale(poseScale), poseScale);
    }

    public static void drawClippedString(GuiGraphics graphics, Font font, Component text, int x, int y, int width,
            int height, int color) {
        // This helper draws at the plain pose scale, with no fitting. The finally step runs even
        // when drawing throws, so the call paired with enableScissor is never skipped.
        enableScissor(graphics, x, y, width, height);
        try {
            graphics.m_280614_(font, text, x, y, color, false);
        } finally {
            graphics.m_280618_();
        }
    }

    // Transforms the rectangle through the current pose so the scissor matches the rendered area.
    static void enableScissor(GuiGraphics graphics, int x, int y, int width, int height) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        Vector3f first = pose.transformPosition(new Vector3f(x, y, 0));
        // Widths or heights below 1 are raised to 1, so the clip never collapses to an empty or
        // inverted rectangle.
        Vector3f last = pose.transformPosition(new Vector3f(
                x + Math.max(1, width), y + Math.max(1, height), 0));
        // Taking the min and max handles transforms that flip an axis. Flooring and ceiling round
        // outward, so x coordinates of 10.4 and 50.6 clip to 10..51, keeping partly covered
        // pixels.
        graphics.m_280588_(
                (int) Math.floor(Math.min(first.x(), last.x())),
                (int) Math.floor(Math.min(first.y(), last.y())),
                (int) Math.ceil(Math.max(first.x(), last.x())),
                (int) Math.ceil(Math.max(first.y(), last.y())));
    }

    public static ItemStack resolveItemStack(ResourceLocation id) {
        // A null or unregistered id returns the shared empty stack instead of failing.
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
        // A stack built from a registered id can still be empty; it is then replaced by the same
        // empty constant.
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    public static boolean drawItemIcon(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
        // Returning false tells the caller that nothing was drawn, so it can draw a fallback.
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        graphics.m_280168_().m_85836_();
        // The icon is moved 100 units along z inside its own pose entry, so it sits in front of
        // flat fills drawn at base depth. The entry is popped afterwards, so later drawing is
        // unaffected.
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 100.0F);
        graphics.m_280480_(stack, x, y);
        graphics.m_280370_(font, stack, x, y);
        graphics.m_280168_().m_85849_();
        return true;
    }

    public static void drawCrispWordWrap(GuiGraphics graphics, Font font, Component text, int x, int y, int width,
            int color) {
        float poseScale = poseScale(graphics);
        float crispScale = crispTextScale(poseScale);
        int availableTextWidth = Math.max(1, Math.round(width * poseScale / crispScale));
        int currentY = y;
        // Text is wrapped at the width in text units, computed the same way as in drawFitted.
        for (FormattedCharSequence line : font.m_92923_(text, availableTextWidth)) {
            drawAtScaleFormatted(graphics, font, line, x, currentY, color, false, crispScale, poseScale);
            // The line advance is divided by poseScale, so each line moves a fixed distance on
            // screen. At poseScale 2 that is round(4.5) = 5 layout units; the 0.1 floor and the
            // minimum of 1 prevent huge or zero steps.
            currentY += Math.max(1, Math.round(9.0F / Math.max(0.1F, poseScale)));
        }
    }

    private static float poseScale(GuiGraphics graphics) {
        // Only m00 is read, the x-axis scale when the pose has no rotation.
        float scale = graphics.m_280168_().m_85850_().m_252922_().m00();
        // Non-finite or non-positive values fall back to 1, so later divisions by poseScale never
        // divide by zero.
        return Float.isFinite(scale) && scale > 0.0F ? scale : 1.0F;
    }

    private static float crispTextScale(float poseScale) {
        float alignedScale = DCPUiScale.pixelAlignedScale(1.0F);
        // A non-positive result from DCPUiScale falls back to 1, which keeps the scale ratios
        // finite and positive.
        return alignedScale > 0.0F ? alignedScale : 1.0F;
    }

    private static void drawAtScale(GuiGraphics graphics, Font font, Component text, float x, float y, int color,
            boolean shadow, float textScale, float poseScale) {
        graphics.m_280168_().m_85836_();
        // Translating before scaling keeps x and y in layout units; the text is then drawn at the
        // local origin.
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        // Dividing by poseScale cancels the surrounding scale. Pose 2 with text scale 1 gives 0.5
        // here, for a net scale of 1.
        graphics.m_280168_().m_85841_(textScale / poseScale, textScale / poseScale, 1.0F);
        graphics.m_280614_(font, text, 0, 0, color, shadow);
        graphics.m_280168_().m_85849_();
    }

    private static void drawAtScaleFormatted(GuiGraphics graphics, Font font, FormattedCharSequence text, float x,
            float y, int color, boolean shadow, float textScale, float poseScale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(textScale / poseScale, textScale / poseScale, 1.0F);
        // This is the same transform as drawAtScale, for sequences already produced by truncation
        // or wrapping.
        graphics.m_280649_(font, text, 0, 0, color, shadow);
        graphics.m_280168_().m_85849_();
    }
}
