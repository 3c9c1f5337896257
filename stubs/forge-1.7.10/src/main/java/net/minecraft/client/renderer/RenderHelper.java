// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.renderer;

/** Lighting switches for rendering; they do nothing. */
public class RenderHelper {
    /** disableStandardItemLighting */
    public static void func_74518_a() {}

    /** enableGUIStandardItemLighting */
    public static void func_74520_c() {}
}
