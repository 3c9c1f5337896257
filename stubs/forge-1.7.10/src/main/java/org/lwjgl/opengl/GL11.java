// Stand-in for LWJGL 2 (device binding; does nothing): only the members this mod calls.
package org.lwjgl.opengl;

/** OpenGL 1.1 calls; none draws anything. Constants carry their OpenGL values. */
public final class GL11 {
    public static final int GL_CURRENT_BIT = 0x1;
    public static final int GL_ENABLE_BIT = 0x2000;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_SCISSOR_BIT = 0x80000;
    public static final int GL_LIGHTING = 0xB50;
    public static final int GL_DEPTH_TEST = 0xB71;
    public static final int GL_BLEND = 0xBE2;
    public static final int GL_SCISSOR_TEST = 0xC11;

    private GL11() {}

    public static void glEnable(int capability) {}
    public static void glDisable(int capability) {}
    public static void glColor4f(float red, float green, float blue, float alpha) {}
    public static void glPushMatrix() {}
    public static void glPopMatrix() {}
    public static void glPushAttrib(int mask) {}
    public static void glPopAttrib() {}
    public static void glTranslatef(float x, float y, float z) {}
    public static void glScalef(float x, float y, float z) {}
    public static void glScissor(int x, int y, int width, int height) {}
}
