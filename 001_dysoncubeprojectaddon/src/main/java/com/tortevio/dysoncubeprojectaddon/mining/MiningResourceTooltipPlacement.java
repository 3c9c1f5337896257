/*
 * Places a tooltip beside a panel. It tries right, then left, then below, then above, with a
 * 6-pixel gap from the panel and a 4-pixel margin from every screen edge. Side positions are
 * centred vertically on the panel and the above and below positions horizontally, clamped into the
 * margins. A null result means no position fits.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

/// Chooses an on-screen summary location that remains attached to its panel and never covers it.
final class MiningResourceTooltipPlacement {

    private static final int SCREEN_MARGIN = 4;
    private static final int PANEL_GAP = 6;

    private MiningResourceTooltipPlacement() {
    }

    static Position find(int screenWidth, int screenHeight, int panelLeft, int panelTop,
                         int panelWidth, int panelHeight, int tooltipWidth, int tooltipHeight) {
        // A tooltip that cannot fit inside the margins on either axis gets no position at all.
        if (tooltipWidth <= 0 || tooltipHeight <= 0
                || tooltipWidth > screenWidth - SCREEN_MARGIN * 2
                || tooltipHeight > screenHeight - SCREEN_MARGIN * 2) {
            return null;
        }
        int maxX = screenWidth - SCREEN_MARGIN - tooltipWidth;
        int maxY = screenHeight - SCREEN_MARGIN - tooltipHeight;
        // For example, panel top 40, panel height 100 and tooltip height 20 give 80, which is then
        // clamped into the range 4 to maxY.
        int sharedY = clamp(panelTop + panelHeight / 2 - tooltipHeight / 2, maxY);
        int right = panelLeft + panelWidth + PANEL_GAP;
        // A side slot that does not fit is rejected rather than clamped, so the tooltip is never
        // moved onto the panel.
        if (right >= SCREEN_MARGIN && right <= maxX) {
            return new Position(right, sharedY);
        }
        int left = panelLeft - tooltipWidth - PANEL_GAP;
        if (left >= SCREEN_MARGIN && left <= maxX) {
            return new Position(left, sharedY);
        }
        int sharedX = clamp(panelLeft + panelWidth / 2 - tooltipWidth / 2, maxX);
        int below = panelTop + panelHeight + PANEL_GAP;
        if (below >= SCREEN_MARGIN && below <= maxY) {
            return new Position(sharedX, below);
        }
        int above = panelTop - tooltipHeight - PANEL_GAP;
        return above >= SCREEN_MARGIN && above <= maxY ? new Position(sharedX, above) : null;
    }

    private static int clamp(int value, int max) {
        return Math.max(SCREEN_MARGIN, Math.min(value, max));
    }

    static final class Position {

        final int x;
        final int y;

        Position(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
