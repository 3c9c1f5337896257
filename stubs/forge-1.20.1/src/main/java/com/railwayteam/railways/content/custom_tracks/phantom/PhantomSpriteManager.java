// Stand-in for Railways (1.20.1): only the members this mod's mixins target.
package com.railwayteam.railways.content.custom_tracks.phantom;

/** Updates the phantom track sprites once per render tick. */
public final class PhantomSpriteManager {
    private static long ticks;

    private PhantomSpriteManager() {
    }

    public static void renderTick() {
        ticks++;
    }

    /** The render ticks the sprites were updated in. */
    public static long ticks() {
        return ticks;
    }
}
