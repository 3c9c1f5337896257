/*
 * Holds the fixed 460 x 378 coordinate plan for the mining terminal and the arithmetic that maps
 * it onto the screen. Every Bounds is in surface-local units. fit computes a Viewport whose localX
 * and localY turn screen coordinates back into those units, after which Bounds.contains does hit
 * testing. The list column is seven 22-unit rows stacked from LIST.y, with a 6-wide track beside
 * it. The scrollbar helpers turn row counts and a scroll offset into thumb size and position.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

/** Fixed AE2-style interface coordinates for the cosmic mining hub terminal. */
final class CosmicMiningAE2Layout {
    static final int WIDTH = 460;
    static final int HEIGHT = 378;

    static final int VISIBLE_ROWS = 7;
    static final int ROW_STEP = 22;
    static final int ROW_WIDTH = 196;

    static final Bounds TAB_ITEMS = new Bounds(14, 129, 72, 22);
    static final Bounds TAB_PROCESSED = new Bounds(90, 129, 94, 22);
    static final Bounds TAB_FLUIDS = new Bounds(188, 129, 50, 22);
    static final Bounds SEARCH = new Bounds(14, 156, 164, 20);
    static final Bounds CLEAR = new Bounds(182, 156, 36, 20);

    /**
     * Height is 7 * 22 = 154, so the list and its track both span y 182 to 336.
     */
    static final Bounds LIST = new Bounds(14, 182, ROW_WIDTH, VISIBLE_ROWS * ROW_STEP);
    static final Bounds LIST_TRACK = new Bounds(212, 182, 6, VISIBLE_ROWS * ROW_STEP);

    static final Bounds NAME = new Bounds(244, 156, 202, 20);
    static final Bounds ID = new Bounds(244, 182, 202, 20);
    static final Bounds ENABLED = new Bounds(244, 208, 202, 22);
    static final Bounds LIMIT_LABEL = new Bounds(244, 236, 202, 10);
    static final Bounds AMOUNT = new Bounds(244, 252, 202, 20);
    static final Bounds HELP = new Bounds(244, 278, 202, 10);
    static final Bounds SAVE = new Bounds(244, 294, 96, 22);
    static final Bounds RESET = new Bounds(346, 294, 100, 22);
    static final Bounds APPLY_ALL = new Bounds(244, 322, 202, 22);
    static final Bounds TRANSFERRED = new Bounds(244, 350, 202, 10);
    static final Bounds REMAINING = new Bounds(244, 366, 202, 10);

    private CosmicMiningAE2Layout() {
    }

    /**
     * Plain offset from the list top with no range check, so index 0 gives 182 and index 3 gives
     * 248.
     */
    static int rowY(int visibleIndex) {
        return LIST.y() + visibleIndex * ROW_STEP;
    }

    /**
     * When every row fits, or any input is non-positive, the thumb fills the whole track;
     * otherwise it is proportional but at least 14 units tall so it stays grabbable.
     */
    static int scrollbarThumbHeight(int trackHeight, int totalRows, int visibleRows) {
        if (trackHeight <= 0 || totalRows <= visibleRows || visibleRows <= 0) {
            return Math.max(0, trackHeight);
        }
        // Example: track 154, 20 rows, 7 visible gives 154 * 7 / 20 = 53.9, rounded to 54.
        int proportional = Math.round((float) (trackHeight * visibleRows) / totalRows);
        return Math.min(trackHeight, Math.max(14, proportional));
    }

    /**
     * The thumb moves over the track height minus its own height, in proportion to the clamped
     * scroll, so an out-of-range scroll pins it to an end.
     */
    static int scrollbarThumbY(int trackY, int trackHeight, int thumbHeight, int scroll, int maxScroll) {
        int travel = Math.max(0, trackHeight - thumbHeight);
        if (maxScroll <= 0 || travel == 0) {
            return trackY;
        }
        int clamped = Math.max(0, Math.min(scroll, maxScroll));
        // Example: travel 154 - 54 = 100, scroll 5 of max 13 gives 100 * 5 / 13 = 38.46, so trackY
        // + 38.
        return trackY + Math.round(travel * ((float) clamped / maxScroll));
    }

    /**
     * Fits the complete 460 x 378 surface into the viewport, keeping its fixed coordinates
     * and aspect ratio and never scaling it up.
     */
    static Viewport fit(int screenWidth, int screenHeight) {
        // A 12-unit margin is taken off each dimension, and Math.max(1, ...) keeps the scale
        // positive on tiny screens. Example: a 400 x 300 screen gives min(388/460, 288/378) =
        // 0.7619, which scales the surface to 350 x 288 at left 25, top 6.
        float scale = Math.min(
                1.0F,
                Math.min(
                        Math.max(1, screenWidth - 12) / (float) WIDTH,
                        Math.max(1, screenHeight - 12) / (float) HEIGHT));
        int left = (screenWidth - Math.round(WIDTH * scale)) / 2;
        int top = (screenHeight - Math.round(HEIGHT * scale)) / 2;
        return new Viewport(scale, left, top);
    }

    /**
     * localX and localY invert fit by subtracting the offset and dividing by the scale; floor
     * makes points just left of or above the surface come out negative instead of rounding to 0.
     */
    record Viewport(float scale, int left, int top) {
        int localX(double screenX) {
            return (int) Math.floor((screenX - left) / scale);
        }

        int localY(double screenY) {
            return (int) Math.floor((screenY - top) / scale);
        }
    }

    /**
     * contains is half-open: the right and bottom edges fall outside, so adjacent bounds never
     * both claim a point.
     */
    record Bounds(int x, int y, int width, int height) {
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }
}
