/*
 * Computes a fixed set of pixel positions for a cooking-processing panel in one pass. fit clamps
 * the panel to at most 360×320, picks compact mode below 220px and micro mode below 176px, anchors
 * the orders and status bars to the bottom, and splits the remaining space into up to five rows.
 * The accessors derive button widths and detail line counts from the stored content width and row
 * metrics.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

record CookingProcessingLayout(
        int width,
        int height,
        int rowsTop,
        int rowHeight,
        int visibleRows,
        int navigationTop,
        int navigationHeight,
        int ordersTop,
        int statusTop,
        int operationsTop,
        int operationsLabelTop,
        int outputTop,
        int titleTop,
        boolean compact,
        boolean micro) {
    static CookingProcessingLayout fit(int screenWidth, int screenHeight) {
        var width = Math.max(1, Math.min(360, screenWidth - 12));
        var height = Math.max(1, Math.min(320, screenHeight - 12));
        var compact = height < 220;
        var micro = height < 176;
        var rowsTop = micro ? 45 : compact ? 80 : 91;
        var navigationHeight = micro ? 14 : 18;
        var ordersTop = height - (micro ? 45 : 49);
        var statusTop = height - 23;
        var navigationTop = ordersTop - navigationHeight - 4;
        var rowSpace = Math.max(1, navigationTop - rowsTop - 6);
        // Example: a 372×332 screen gives height 320, rowsTop 91, ordersTop 271 and navigationTop
        // 249. That leaves rowSpace 152, so min(5, 8) = 5 rows and rowHeight min(20, 30) = 20.
        var visibleRows = Math.max(1, Math.min(5, rowSpace / 18));
        var rowHeight = Math.max(1, Math.min(20, rowSpace / visibleRows));
        return new CookingProcessingLayout(
                width,
                height,
                rowsTop,
                rowHeight,
                visibleRows,
                navigationTop,
                navigationHeight,
                ordersTop,
                statusTop,
                micro ? 27 : compact ? 50 : 57,
                micro ? 31 : compact ? 37 : 44,
                micro ? 4 : compact ? 19 : 27,
                compact ? 4 : 8,
                compact,
                micro);
    }

    int contentWidth() {
        return width - 24;
    }

    int refreshWidth() {
        return Math.min(78, Math.max(48, contentWidth() / 2));
    }

    int pageButtonWidth() {
        return contentWidth() >= 180 ? 26 : 18;
    }

    int submitWidth() {
        // Example: with width 360, contentWidth is 336, detailsLeft is 60 and detailsWidth is 58,
        // so 336-60-58-4 = 214, capped to 138. submitLeft is then 198.
        return Math.min(138, Math.max(36, contentWidth() - detailsLeft() - detailsWidth() - 4));
    }

    int submitLeft() {
        return contentWidth() - submitWidth();
    }

    int ordersHeight() {
        return micro ? 14 : 18;
    }

    int choicesTop() {
        return rowsTop - 13;
    }

    int detailsLeft() {
        return pageButtonWidth() * 2 + 8;
    }

    int detailsWidth() {
        return contentWidth() < 180 ? 38 : 58;
    }

    int detailRows(int lineHeight) {
        // Example: 5 rows of 20px with lineHeight 9 gives (100-4)/11 = 8 detail lines.
        return Math.max(1, (visibleRows * rowHeight - 4) / (lineHeight + 2));
    }
}
