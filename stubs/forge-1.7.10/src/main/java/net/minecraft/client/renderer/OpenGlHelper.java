// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.renderer;

/** OpenGL helpers; they do nothing. */
public class OpenGlHelper {
    /** glBlendFunc (separate colour and alpha factors) */
    public static void func_148821_a(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {}
}
