/*
 * Computes the pixel layout of a cooking-orders panel from the screen size and the font line
 * height. fit clamps the panel to at most 384×368 with a 6px margin per side, switches to compact
 * spacing below 180px of height, and derives row height and how many list rows fit above a details
 * box. The other accessors rebuild the list, details, status and action bands from the stored
 * fields. inList and inDetails hit-test the mouse against those bands inside 12px side margins.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

record CookingOrdersLayout(
        int width,
        int height,
        int lineHeight,
        int rowHeight,
        int visibleRows,
        int navigationTop) {
    static CookingOrdersLayout fit(int screenWidth, int screenHeight, int lineHeight) {
        var width = Math.max(1, Math.min(384, screenWidth - 12));
        var height = Math.max(1, Math.min(368, screenHeight - 12));
        var compact = height < 180;
        // Compact mode trims the navigation and row heights so that short screens keep at least
        // one list row.
        var navigationTop = compact ? Math.max(17, lineHeight + 4) : Math.max(24, 8 + lineHeight + 6);
        var rowHeight = compact ? Math.max(18, lineHeight + 4) : Math.max(20, lineHeight * 2 + 4);
        var listTop = navigationTop + (compact ? 18 : 22);
        var actionsTop = height - 28;
        var statusTop = actionsTop - lineHeight - 5;
        var detailsBottom = statusTop - 4;
        var detailsHeight = compact ? lineHeight + 8 : Math.max(38, lineHeight * 3 + 8);
        // Example: a 400×400 screen with lineHeight 9 gives height 368, navigationTop 24,
        // rowHeight 22, listTop 46 and detailsBottom 322, so (322-46-6-38)/22 = 10, capped to 6
        // rows.
        var visibleRows = Math.max(1, Math.min(6, (detailsBottom - listTop - 6 - detailsHeight) / rowHeight));
        return new CookingOrdersLayout(width, height, lineHeight, rowHeight, visibleRows, navigationTop);
    }

    int listTop() {
        // Repeats the listTop formula from fit, so the two must change together or the hit areas
        // drift from the row count.
        return navigationTop + (height < 180 ? 18 : 22);
    }

    int listBottom() {
        return listTop() + visibleRows * rowHeight;
    }

    int detailTop() {
        return listBottom() + 6;
    }

    int actionsTop() {
        return height - 28;
    }

    int statusTop() {
        return actionsTop() - lineHeight - 5;
    }

    int detailBottom() {
        return statusTop() - 4;
    }

    int detailRows() {
        // Example: with the layout above, detailTop is 184 and detailBottom is 322, so
        // (322-184-6)/11 = 12 detail lines.
        return Math.max(1, (detailBottom() - detailTop() - 6) / (lineHeight + 2));
    }

    int titleTop() {
        return height < 180 ? 2 : 8;
    }

    boolean inList(double mouseX, double mouseY) {
        return mouseX >= 12 && mouseX < width - 12 && mouseY >= listTop() && mouseY < listBottom();
    }

    boolean inDetails(double mouseX, double mouseY) {
        return mouseX >= 12 && mouseX < width - 12 && mouseY >= detailTop() && mouseY < detailBottom();
    }
}
