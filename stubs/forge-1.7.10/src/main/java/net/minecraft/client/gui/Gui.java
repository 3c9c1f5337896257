// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.util.IIcon;

/** Drawing helpers. Shapes and textures draw nothing; text goes through the FontRenderer, which records it. */
public class Gui {
    /** drawRect */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {}

    /** drawModalRectWithCustomSizedTexture */
    public static void func_146110_a(int x, int y, float u, float v, int width, int height, float textureWidth, float textureHeight) {}

    /** drawHorizontalLine */
    protected void func_73730_a(int startX, int endX, int y, int color) {}

    /** drawTexturedModalRect */
    public void func_73729_b(int x, int y, int u, int v, int width, int height) {}

    /** drawTexturedModelRectFromIcon */
    public void func_94065_a(int x, int y, IIcon icon, int width, int height) {}

    /** drawCenteredString: centred on x, with shadow */
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_78261_a(text, x - font.func_78256_a(text) / 2, y, color);
    }
}
