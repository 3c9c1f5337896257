// Stand-in for Auroral (1.20.1): only the members this mod's mixins target.
package com.breakinblocks.auroral.client.footprint;

/** Ages the snow footprints once per client tick. */
public final class SnowFootprintManager {
    private static long ticks;

    private SnowFootprintManager() {
    }

    public static void onClientTick() {
        ticks++;
    }

    /** The client ticks the footprints have aged. */
    public static long ticks() {
        return ticks;
    }
}
