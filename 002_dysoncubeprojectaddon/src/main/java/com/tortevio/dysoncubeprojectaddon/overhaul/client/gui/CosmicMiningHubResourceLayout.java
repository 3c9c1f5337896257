/*
 * Computes grid shape and scrollbar geometry for a multi-column resource directory from plain
 * integers. columns picks a column count, and rowCount and maxScrollRow derive the rows from it.
 * thumbHeight and thumbY place the scrollbar thumb, and scrollRowAt inverts thumbY to map a
 * dragged pointer back to a row.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

/**
 * Pure presentation metrics for the resource directory: column count, row count and
 * scrollbar geometry derived only from the supplied sizes.
 */
final class CosmicMiningHubResourceLayout {
    private CosmicMiningHubResourceLayout() {
    }

    static int columns(int entryCount,
            int visibleRows,
            int maxColumns,
            int defaultLimit) {
        if (entryCount <= 0) {
            return 1;
        }
        // Columns grow until all entries fit in the visible rows, then are capped at maxColumns.
        // Example: 30 entries, 7 rows, limit 3, max 6 gives max(3, ceil(30/7) = 5) = 5.
        int balancedColumns = Math.max(
                Math.min(defaultLimit, entryCount), divideRoundUp(entryCount, visibleRows));
        return Math.max(1, Math.min(maxColumns, balancedColumns));
    }

    static int rowCount(int entryCount, int columns) {
        // At least one row, even with no entries; columns must be positive when entryCount is
        // positive, or divideRoundUp divides by zero.
        return Math.max(1, divideRoundUp(entryCount, columns));
    }

    static int maxScrollRow(int rowCount, int visibleRows) {
        return Math.max(0, rowCount - visibleRows);
    }

    static int thumbHeight(int trackHeight, int rowCount, int visibleRows) {
        if (trackHeight <= 0 || rowCount <= visibleRows || visibleRows <= 0) {
            return Math.max(0, trackHeight);
        }
        int proportional = Math.round((float) (trackHeight * visibleRows) / rowCount);
        // Same rule as the terminal list, but with a 12-unit minimum.
        return Math.min(trackHeight, Math.max(12, proportional));
    }

    static int thumbY(int trackY,
            int trackHeight,
            int thumbHeight,
            int scrollRow,
            int maxScrollRow) {
        int travel = Math.max(0, trackHeight - thumbHeight);
        if (maxScrollRow <= 0 || travel == 0) {
            return trackY;
        }
        int clamped = Math.max(0, Math.min(scrollRow, maxScrollRow));
        return trackY + Math.round(travel * ((float) clamped / maxScrollRow));
    }

    static int scrollRowAt(int pointerY,
            int trackY,
            int trackHeight,
            int thumbHeight,
            int grabOffset,
            int maxScrollRow) {
        int travel = Math.max(0, trackHeight - thumbHeight);
        if (maxScrollRow <= 0 || travel == 0) {
            return 0;
        }
        // grabOffset is where the pointer held the thumb relative to its top, so the thumb does
        // not jump; the top is clamped into the track.
        int thumbTop = Math.max(
                trackY,
                Math.min(trackY + travel, pointerY - grabOffset));
        // Example: travel 100, maxScrollRow 13, thumb 38 below the track top gives 38 * 0.13 =
        // 4.94, rounded to row 5, which round-trips with thumbY.
        return Math.round((thumbTop - trackY) * ((float) maxScrollRow / travel));
    }

    /**
     * Returns 0 for non-positive numerators; the denominator must be positive.
     */
    private static int divideRoundUp(int numerator, int denominator) {
        return numerator <= 0 ? 0 : (numerator + denominator - 1) / denominator;
    }
}
