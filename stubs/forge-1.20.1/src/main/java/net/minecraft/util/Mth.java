// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.util;

/** Math helpers. */
public final class Mth {
    private Mth() {}

    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return m_14045_(value, min, max);
    }

    /** An RGB int from hue, saturation and brightness, each 0..1. */
    public static int m_14169_(float hue, float saturation, float brightness) {
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = brightness * (1.0F - saturation);
        float q = brightness * (1.0F - f * saturation);
        float t = brightness * (1.0F - (1.0F - f) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = brightness; g = t; b = p; }
            case 1 -> { r = q; g = brightness; b = p; }
            case 2 -> { r = p; g = brightness; b = t; }
            case 3 -> { r = p; g = q; b = brightness; }
            case 4 -> { r = t; g = p; b = brightness; }
            // Takes sector 5 and also any negative sector that a negative hue gives; Minecraft's
            // Mth throws for sectors outside 0 to 5.
            default -> { r = brightness; g = p; b = q; }
        }
        return clampColor(r) << 16 | clampColor(g) << 8 | clampColor(b);
    }

    private static int clampColor(float value) {
        return m_14045_((int) (value * 255.0F), 0, 255);
    }
}
