/*
 * Draws a flat dark button whose accent colour is used for its hover edge and left stripe. Two
 * create factories build it, the shorter one defaulting the accent to DCPUiTheme.CYAN. The drawing
 * override picks fill, edge and text colour from the f_93623_ flag and hover state. It then
 * centres the label, or passes it to DCPUiTheme.drawFitted when it does not fit.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Dark button skin shared by the Modular UI terminals. */
public final class DCPButton extends Button {
    private final int accent;

    private DCPButton(int x, int y, int width, int height, Component message,
            OnPress onPress, int accent) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.accent = accent;
    }

    public static DCPButton create(int x, int y, int width, int height,
            Component message, OnPress onPress, int accent) {
        return new DCPButton(x, y, width, height, message, onPress, accent);
    }

    public static DCPButton create(int x, int y, int width, int height,
            Component message, OnPress onPress) {
        return create(x, y, width, height, message, onPress, DCPUiTheme.CYAN);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
        // hot needs both f_93623_ and m_198029_(), so a button with f_93623_ false never shows the
        // accent.
        boolean hot = f_93623_ && m_198029_();
        // Three cases: f_93623_ false gives the fixed 0xFF202A32, hot gives SURFACE_SELECTED, and
        // anything else gives SURFACE_RAISED.
        int fill = !f_93623_ ? 0xFF202A32 : hot ? DCPUiTheme.SURFACE_SELECTED : DCPUiTheme.SURFACE_RAISED;
        int edge = !f_93623_ ? DCPUiTheme.BORDER : hot ? accent : DCPUiTheme.BORDER;

        g.m_280509_(m_252754_(), m_252907_(),
                m_252754_() + m_5711_(), m_252907_() + m_93694_(), fill);
        // The outline is drawn after the fill so it stays visible, and a hot button also gets a
        // 3-wide accent stripe on its left edge.
        g.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), edge);
        if (hot) {
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 3,
                    m_252907_() + m_93694_(), accent);
        }

        Font font = Minecraft.m_91087_().f_91062_;
        int textWidth = font.m_92852_(m_6035_());
        // 12 units means 6 per side, matching the +6 x offset of the fallback path. Math.max keeps
        // the width positive for buttons narrower than 12.
        int textPadding = 12;
        int maxTextWidth = Math.max(1, m_5711_() - textPadding);
        int color = f_93623_ ? DCPUiTheme.TEXT : DCPUiTheme.TEXT_MUTED;
        // The label must fit in both width and height. Example: a 60-wide button allows 48, so a
        // 50-wide label takes the fallback.
        boolean fits = textWidth <= maxTextWidth && font.f_92710_ <= m_93694_();

        if (fits) {
            g.m_280614_(font, m_6035_(),
                    m_252754_() + (m_5711_() - textWidth) / 2,
                    m_252907_() + (m_93694_() - font.f_92710_) / 2,
                    color, false);
        } else {
            // The fallback is left-aligned at 6, and its vertical offset is clamped to 0 when the
            // font is taller than the button.
            DCPUiTheme.drawFitted(g, font, m_6035_(), m_252754_() + 6,
                    m_252907_() + Math.max(0, (m_93694_() - font.f_92710_) / 2),
                    maxTextWidth, color);
        }
    }
}
