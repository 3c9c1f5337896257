// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.style;

import net.minecraft.client.gui.GuiGraphics;

/** Draws a plain window background of any size. */
public final class BackgroundGenerator {
    private BackgroundGenerator() {
    }

    /** Rendering does nothing in the stand-in. */
    public static void draw(int width, int height, GuiGraphics graphics, int x, int y) {
    }
}
