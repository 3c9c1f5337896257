/*
 * Picks a screen position for a tooltip so that the whole tooltip stays within a 4 pixel screen
 * margin and does not overlap the main panel. It tries right, then left, then below, then above,
 * each 6 pixels from the panel. The side positions are centred on the panel vertically and the
 * upper and lower ones horizontally, clamped to the margin. It returns null for invalid sizes or
 * when no candidate fits, and keeps no state.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

/** Chooses a fully visible tooltip rectangle outside the main panel whenever possible. */
final class TooltipPlacement {
    private static final int SCREEN_MARGIN = 4;
    private static final int PANEL_GAP = 6;

    private TooltipPlacement() {
    }

    static Position find(int screenWidth, int screenHeight, Bounds panel,
                         int tooltipWidth, int tooltipHeight) {
        // This rejects screens no wider or taller than both margins, non-positive tooltip sizes
        // and tooltips larger than the usable area. Together these make every clamp range below
        // non-empty.
        if (screenWidth <= SCREEN_MARGIN * 2 || screenHeight <= SCREEN_MARGIN * 2
                || tooltipWidth <= 0 || tooltipHeight <= 0
                || tooltipWidth > screenWidth - SCREEN_MARGIN * 2
                || tooltipHeight > screenHeight - SCREEN_MARGIN * 2) {
            return null;
        }
        // For a panel with top 50 and height 200 and a tooltip 40 tall, this gives 50 + 100 − 20 =
        // 130, then clamps it to the screen margins.
        int centeredY = clamp(panel.top() + panel.height() / 2 - tooltipHeight / 2, SCREEN_MARGIN,
                screenHeight - SCREEN_MARGIN - tooltipHeight);
        Position right = new Position(panel.right() + PANEL_GAP, centeredY);
        if (insideScreen(right, screenWidth, screenHeight, tooltipWidth, tooltipHeight)
                && !overlaps(right, panel, tooltipWidth, tooltipHeight)) {
            return right;
        }
        Position left = new Position(panel.left() - tooltipWidth - PANEL_GAP, centeredY);
        if (insideScreen(left, screenWidth, screenHeight, tooltipWidth, tooltipHeight)
                && !overlaps(left, panel, tooltipWidth, tooltipHeight)) {
            return left;
        }
        // Computed only after both side positions fail. It is shared by the below and above
        // candidates.
        int centeredX = clamp(panel.left() + panel.width() / 2 - tooltipWidth / 2, SCREEN_MARGIN,
                screenWidth - SCREEN_MARGIN - tooltipWidth);
        Position below = new Position(centeredX, panel.bottom() + PANEL_GAP);
        if (insideScreen(below, screenWidth, screenHeight, tooltipWidth, tooltipHeight)
                && !overlaps(below, panel, tooltipWidth, tooltipHeight)) {
            return below;
        }
        Position above = new Position(centeredX, panel.top() - tooltipHeight - PANEL_GAP);
        if (insideScreen(above, screenWidth, screenHeight, tooltipWidth, tooltipHeight)
                && !overlaps(above, panel, tooltipWidth, tooltipHeight)) {
            return above;
        }
        // No fully visible position outside the panel exists.
        return null;
    }

    private static boolean insideScreen(Position position, int screenWidth, int screenHeight,
                                        int tooltipWidth, int tooltipHeight) {
        return position.x() >= SCREEN_MARGIN && position.y() >= SCREEN_MARGIN
                && position.x() + tooltipWidth <= screenWidth - SCREEN_MARGIN
                && position.y() + tooltipHeight <= screenHeight - SCREEN_MARGIN;
    }

    /**
     * Strict comparisons mean a tooltip that only touches the panel's edge does not count as
     * overlapping.
     */
    private static boolean overlaps(Position position, Bounds panel,
                                    int tooltipWidth, int tooltipHeight) {
        return position.x() < panel.right() && position.x() + tooltipWidth > panel.left()
                && position.y() < panel.bottom() && position.y() + tooltipHeight > panel.top();
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }

    /**
     * right and bottom are exclusive edges, left + width and top + height.
     */
    record Bounds(int left, int top, int width, int height) {
        int right() {
            return left + width;
        }

        int bottom() {
            return top + height;
        }
    }

    record Position(int x, int y) {
    }
}
