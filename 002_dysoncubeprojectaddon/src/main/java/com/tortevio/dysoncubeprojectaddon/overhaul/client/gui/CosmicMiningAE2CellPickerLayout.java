/*
 * Holds fixed pixel rectangles for the picker screen and computes its row and scrollbar geometry.
 * Rows start at the top of LIST and sit ROW_STEP apart, and LIST is 216 pixels high, exactly eight
 * steps of 27. The scroll thumb is sized from the total row count and positioned from the offset.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

final class CosmicMiningAE2CellPickerLayout {
    static final Bounds SEARCH = new Bounds(14, 32, 386, 20);
    static final Bounds CLEAR = new Bounds(404, 32, 42, 20);
    static final Bounds AUTO = new Bounds(14, 58, 432, 22);
    static final Bounds HELP = new Bounds(14, 85, 432, 12);
    static final Bounds LIST = new Bounds(14, 98, 426, 216);
    static final Bounds TRACK = new Bounds(440, 98, 6, 216);
    static final Bounds COUNT = new Bounds(14, 328, 432, 14);

    static final int ROW_STEP = 27;
    static final int ROW_HEIGHT = 25;

    private CosmicMiningAE2CellPickerLayout() {
    }

    static int rowY(final int row) {
        return LIST.y() + row * ROW_STEP;
    }

    /**
     * With 40 rows the thumb height is 216 × 8 / 40 = 43.2, which rounds to 43. The result is
     * never below 18 and never above the track height.
     */
    static int thumbHeight(final int totalRows) {
        if (totalRows <= CosmicMiningAE2CellPicker.VISIBLE_ROWS) {
            return TRACK.height();
        }
        return Math.min(TRACK.height(), Math.max(18,
                Math.round(TRACK.height() * (float) CosmicMiningAE2CellPicker.VISIBLE_ROWS / totalRows)));
    }

    /**
     * With a thumb of 43 there are 173 pixels of travel. Offset 16 of 32 gives 98 + round(86.5) =
     * 185.
     */
    static int thumbY(final int offset, final int maximumOffset, final int thumbHeight) {
        final int travel = Math.max(0, TRACK.height() - thumbHeight);
        if (maximumOffset <= 0 || travel == 0) {
            return TRACK.y();
        }
        final int clampedOffset = Math.max(0, Math.min(offset, maximumOffset));
        return TRACK.y()
                + Math.round(travel * (clampedOffset / (float) maximumOffset));
    }

    record Bounds(int x, int y, int width, int height) {
        /**
         * The test is half-open: the left and top edges count as inside, while the right and
         * bottom edges are outside.
         */
        boolean contains(final double mouseX, final double mouseY) {
            return mouseX >= this.x
                    && mouseX < this.x + this.width
                    && mouseY >= this.y
                    && mouseY < this.y + this.height;
        }
    }
}
