// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.render;

import appeng.api.config.TerminalFontSize;

import net.minecraft.client.gui.FontRenderer;

/** Draws a stack count in the bottom-right corner of a 16x16 slot. */
public final class StackSizeRenderer {
    private StackSizeRenderer() {}

    public static void drawStackSize(int x, int y, String text, FontRenderer font, TerminalFontSize size) {
        if (text == null || text.isEmpty() || font == null) return;
        font.func_78261_a(text, x + 17 - font.func_78256_a(text), y + 9, 0xFFFFFF);
    }
}
