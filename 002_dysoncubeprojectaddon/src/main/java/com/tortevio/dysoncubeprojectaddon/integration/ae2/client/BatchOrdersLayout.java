/*
 * Computes pixel positions for a batch-orders panel from the screen size and the font line height,
 * all measured from the panel's top-left corner. The panel is at most 384x368 and keeps 6 pixels
 * clear on each side. The visible row count is whatever fits between the list top and the details
 * box. For example, a 400x300 screen with line height 9 gives a 384x288 panel, 24-pixel rows and
 * listTop 48. With detailsBottom 225 and detailsHeight 38, that yields (225-48-6-38)/24 = 5 rows.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

record BatchOrdersLayout(int width, int height, int lineHeight, int rowHeight, int visibleRows) {
    static BatchOrdersLayout fit(int screenWidth, int screenHeight) {
        return fit(screenWidth, screenHeight, 9);
    }

    static BatchOrdersLayout fit(int screenWidth, int screenHeight, int lineHeight) {
        int width = Math.min(384, screenWidth - 12);
        int height = Math.min(368, screenHeight - 12);
        int rowHeight = Math.max(24, lineHeight * 2 + 4);
        // These two values repeat listTop() and detailBottom() and must stay in step with them, or
        // the row count will not match the drawn layout.
        int listTop = Math.max(24, 14 + lineHeight) + 24;
        int detailsBottom = height - lineHeight - 54;
        int detailsHeight = Math.max(38, lineHeight * 3 + 8);
        // Clamped to 1..6, so at least one row is shown even when the computed space is zero or
        // negative.
        int rows = Math.max(1, Math.min(6, (detailsBottom - listTop - 6 - detailsHeight) / rowHeight));
        return new BatchOrdersLayout(width, height, lineHeight, rowHeight, rows);
    }

    int navigationTop() {
        return Math.max(24, 14 + lineHeight);
    }

    int listTop() {
        return navigationTop() + 24;
    }

    int listBottom() {
        return listTop() + visibleRows * rowHeight;
    }

    int detailTop() {
        return listBottom() + 6;
    }

    int detailBottom() {
        return height - lineHeight - 54;
    }

    int statusTop() {
        return detailBottom() + 4;
    }

    int actionsTop() {
        return height - 46;
    }

    int backTop() {
        return height - 24;
    }

    int detailRows() {
        // With the example above, detailTop is 48+5*24+6 = 174, giving (225-174-6)/11 = 4 detail
        // rows.
        return Math.max(1, (detailBottom() - detailTop() - 6) / (lineHeight + 2));
    }

    boolean inList(double mouseX, double mouseY) {
        // Hit areas are inset 12 pixels horizontally, with half-open bounds on both axes.
        return mouseX >= 12 && mouseX < width - 12 && mouseY >= listTop() && mouseY < listBottom();
    }

    boolean inDetails(double mouseX, double mouseY) {
        return mouseX >= 12 && mouseX < width - 12 && mouseY >= detailTop() && mouseY < detailBottom();
    }
}
