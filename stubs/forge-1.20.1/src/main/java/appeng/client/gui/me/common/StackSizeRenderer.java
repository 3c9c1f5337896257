// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.me.common;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Draws the amount label in the corner of a terminal slot. */
public final class StackSizeRenderer {
    private StackSizeRenderer() {
    }

    public static void renderSizeLabel(GuiGraphics graphics, Font font, float xPos, float yPos, String text,
            boolean largeFont) {
        int x = (int) xPos + 16 - font.m_92895_(text);
        graphics.m_280056_(font, text, x, (int) yPos + 8, 0xFFFFFF, true);
    }

    /** The amount as a terminal shows it: exact below 10000, else with k, M, G, T or P. */
    static String formatAmount(long amount) {
        if (amount < 10_000) return Long.toString(amount);
        String[] units = {"k", "M", "G", "T", "P", "E"};
        double value = amount;
        int unit = -1;
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        return (value < 10 ? String.format(Locale.ROOT, "%.1f", value) : Long.toString((long) value)) + units[unit];
    }
}
