// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a screen. Shapes, textures and items leave no trace; every string drawn (text, labels,
 * tooltips, word-wrapped lines, stack counts) is recorded in order in one list that
 * {@link #drawnText()} reads and {@link #clearDrawnText()} empties.
 */
public class GuiGraphics {
    private static final List<String> DRAWN = Collections.synchronizedList(new ArrayList<>());

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource buffers;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource buffers) {
        this.minecraft = minecraft;
        this.buffers = buffers;
    }

    /** Every string drawn since the last clear, oldest first. */
    public static List<String> drawnText() {
        synchronized (DRAWN) {
            return List.copyOf(DRAWN);
        }
    }

    public static void clearDrawnText() {
        DRAWN.clear();
    }

    static void record(String text) {
        DRAWN.add(text);
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public PoseStack pose() {
        return pose;
    }

    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    public int guiWidth() {
        return m_280182_();
    }

    public void m_280262_() {
    }

    public void m_280246_(float red, float green, float blue, float alpha) {
    }

    public void m_280588_(int minX, int minY, int maxX, int maxY) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void m_280618_() {
    }

    public void disableScissor() {
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void hLine(int minX, int maxX, int y, int color) {
    }

    public void vLine(int x, int minY, int maxY, int color) {
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** Draws the stack count over an item when it is more than one. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn; Minecraft also draws the durability bar and the cooldown
        // overlay in this call.
        if (!stack.m_41619_() && stack.m_41613_() != 1) {
            m_280056_(font, String.valueOf(stack.m_41613_()), x + 17 - font.m_92895_(String.valueOf(stack.m_41613_())),
                    y + 9, 0xFFFFFF, true);
        }
    }

    // Text: each call records its string, and returns the x where the text ends, as drawing does.

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        // The colour argument is ignored and only the string is kept, so the record can't tell
        // colours apart, unlike Minecraft, which draws the text in that colour.
        record(text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** Styled text goes through the font, which records it. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return font.m_272191_(text, x, y, color, shadow, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL,
                0, 0xF000F0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280649_(font, FormattedCharSequence.m_13696_(text), x, y, color, shadow);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280649_(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280614_(font, text, x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        m_280137_(font, text, centerX, y, color);
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        record(text.getString());
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) {
            record(line.getString());
        }
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        m_280666_(font, lines, mouseX, mouseY);
    }

    /** An item's tooltip lines; its image draws nothing. */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack,
            int mouseX, int mouseY) {
        m_280666_(font, lines, mouseX, mouseY);
    }

    /** The item tooltip: its hover name. */
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        // Minecraft builds the full tooltip from the item, with its name, lore, enchantments and
        // more; this stub records only the hover name.
        record(stack.m_41786_().getString());
    }
}
