package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

/**
 * Tracks the visible page of the ore processing hub and the scroll offsets
 * used by its lists and text views.
 */
final class OreProcessingHubNavigation {
    private Page page = Page.MAIN;

    boolean isSettingsOpen() {
        return this.page == Page.SETTINGS;
    }

    boolean isProcessingCellPickerOpen() {
        return this.page == Page.PROCESSING_CELL_PICKER;
    }

    boolean isSubpageOpen() {
        return this.page != Page.MAIN;
    }

    void openSettings() {
        this.page = Page.SETTINGS;
    }

    void openProcessingCellPicker() {
        this.page = Page.PROCESSING_CELL_PICKER;
    }

    /**
     * Returns whether the page changed, so callers can tell a handled escape from one on the main
     * page.
     */
    boolean returnToMain() {
        if (this.page == Page.MAIN) {
            return false;
        }

        this.page = Page.MAIN;
        return true;
    }

    boolean escape() {
        return this.returnToMain();
    }

    /**
     * Moves one item per wheel notch, with positive deltas moving toward the start. NaN, infinite
     * or zero deltas only clamp. For example, 10 items with 4 visible allow offsets 0..6.
     */
    static int scrollOffset(int current, double wheelDelta, int itemCount, int visibleCount) {
        int maximum = Math.max(0, itemCount - Math.max(1, visibleCount));
        int bounded = Math.max(0, Math.min(current, maximum));
        if (!Double.isFinite(wheelDelta) || wheelDelta == 0.0D) {
            return bounded;
        }

        return wheelDelta > 0.0D ? Math.max(0, bounded - 1) : Math.min(maximum, bounded + 1);
    }

    /**
     * Advances by one complete viewport without passing the last full page, and
     * wraps back to the first page once the last full page has been reached.
     */
    static int nextTextPageOffset(int current, int lineCount, int visibleCount) {
        int visible = Math.max(1, visibleCount);
        int maximum = OreProcessingHubUiLayout.maxTextScrollOffset(lineCount, visible);
        int bounded = Math.max(0, Math.min(current, maximum));
        // With maximum 7 and 5 visible, offsets step 0, 5, 7, then wrap to 0.
        return bounded >= maximum ? 0 : bounded + Math.min(visible, maximum - bounded);
    }

    /**
     * Treats each possible detail text offset as a single row while reusing the
     * item-list clamp/scroll rules above.
     */
    static int detailScrollOffset(int current, double wheelDelta, int textLength, int charactersPerLine, int visibleLines) {
        int maximum = detailMaxScrollOffset(textLength, charactersPerLine, visibleLines);
        // Passing maximum + 1 items with one visible makes maximum the last reachable offset.
        return scrollOffset(current, wheelDelta, maximum + 1, 1);
    }

    static int detailMaxScrollOffset(int textLength, int charactersPerLine, int visibleLines) {
        int lineWidth = Math.max(1, charactersPerLine);
        int visible = Math.max(1, visibleLines);
        int length = Math.max(0, textLength);
        // Ceiling division: length 25 at 10 per line gives 3 lines. Empty text still counts as one
        // line.
        int totalLines = Math.max(1, length / lineWidth + (length % lineWidth == 0 ? 0 : 1));
        return Math.max(0, totalLines - visible);
    }

    private enum Page {
        MAIN,
        SETTINGS,
        PROCESSING_CELL_PICKER
    }
}
