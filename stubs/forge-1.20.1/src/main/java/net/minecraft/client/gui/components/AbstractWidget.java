// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A rectangle on a screen with a message, that can be active, visible, hovered and focused.
 * The SRG and Mojang names of the active and visible flags are two fields: the widget counts as
 * active (visible) only while both are true, so a class that uses either name alone works.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    public boolean f_93623_ = true;
    public boolean active = true;
    public boolean f_93624_ = true;
    public boolean visible = true;
    private boolean hovered;
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    protected boolean isActive() {
        return f_93623_ && active && isVisible();
    }

    private boolean isVisible() {
        return f_93624_ && visible;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        m_87963_(graphics, mouseX, mouseY, partialTick);
        if (hovered && tooltip != null) {
            graphics.m_280557_(Minecraft.m_91087_().f_91062_, tooltip.message(), mouseX, mouseY);
        }
    }

    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the widget itself; only text drawing leaves a trace. */
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Draws text clipped to the box (here: records it). */
    protected static void m_280138_(GuiGraphics graphics, Font font, Component text, int minX, int minY,
            int maxX, int maxY, int color) {
        graphics.m_280614_(font, text, minX, (minY + maxY - 9) / 2 + 1, color, true);
    }

    protected static void renderScrollingString(GuiGraphics graphics, Font font, Component text, int minX, int minY,
            int maxX, int maxY, int color) {
        m_280138_(graphics, font, text, minX, minY, maxX, maxY, color);
    }

    public int m_252754_() {
        return x;
    }

    public int getX() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public int getY() {
        return y;
    }

    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int m_5711_() {
        return width;
    }

    public int getWidth() {
        return width;
    }

    public int m_93694_() {
        return height;
    }

    public int getHeight() {
        return height;
    }

    public void m_93674_(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Component m_6035_() {
        return message;
    }

    public Component getMessage() {
        return message;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean m_198029_() {
        return hovered || focused;
    }

    public boolean isHoveredOrFocused() {
        return m_198029_();
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return isActive() && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click inside an active widget is taken and handed to {@link #m_5716_}. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!isActive() || button != 0 || !m_5953_(mouseX, mouseY)) {
            return false;
        }
        m_5716_(mouseX, mouseY);
        return true;
    }

    public void m_5716_(double mouseX, double mouseY) {
    }
}
