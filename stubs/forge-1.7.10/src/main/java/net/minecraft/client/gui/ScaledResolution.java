// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The GUI scale: the largest factor (up to the gui scale setting, 0 = no limit) keeping at least 320x240. */
public class ScaledResolution {
    private final int scaledWidth;
    private final int scaledHeight;
    private int scaleFactor = 1;

    public ScaledResolution(Minecraft mc, int width, int height) {
        int limit = mc.field_71474_y.field_74335_Z == 0 ? 1000 : mc.field_71474_y.field_74335_Z;
        while (scaleFactor < limit && width / (scaleFactor + 1) >= 320 && height / (scaleFactor + 1) >= 240) scaleFactor++;
        scaledWidth = (int) Math.ceil((double) width / scaleFactor);
        scaledHeight = (int) Math.ceil((double) height / scaleFactor);
    }

    /** getScaledWidth */
    public int func_78326_a() { return scaledWidth; }

    /** getScaledHeight */
    public int func_78328_b() { return scaledHeight; }

    /** getScaleFactor */
    public int func_78325_e() { return scaleFactor; }
}
