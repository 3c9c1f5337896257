// Stand-in for WatUt (1.20.1): only the members this mod's mixins target.
package com.corosus.watut.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/** WatUt's dynamic GUI: while it is on, each screen drawn with its tooltip is captured at the end. */
public final class RenderHelper {
    /** WatUt's client config: the dynamic GUI system is on. */
    public static boolean dynamicGui = true;
    private static long captures;

    private RenderHelper() {
    }

    public static boolean useDynamicGUISystem() {
        return dynamicGui;
    }

    public static void renderWithTooltipEnd(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        captures++;
    }

    /** The screens captured so far. */
    public static long captures() {
        return captures;
    }
}
