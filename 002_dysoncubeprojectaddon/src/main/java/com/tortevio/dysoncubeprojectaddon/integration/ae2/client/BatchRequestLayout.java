/*
 * Sizes a batch-request panel at up to 320x272 with a grid of 18-pixel slots and positions its
 * sections relative to the bottom edge.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

record BatchRequestLayout(int width, int height, int columns, int gridRows) {
    static BatchRequestLayout fit(int screenWidth, int screenHeight) {
        int width = Math.min(320, screenWidth - 12);
        int height = Math.min(272, screenHeight - 12);
        // A 300-wide screen gives width 288 and (288-24)/18 = 14 columns; the grid gets a second
        // row only when the height is at least 250.
        return new BatchRequestLayout(width, height, Math.max(1, (width - 24) / 18), height >= 250 ? 2 : 1);
    }

    int gridTop() {
        return 94;
    }

    int detailTop() {
        return gridTop() + gridRows * 18 + 6;
    }

    int detailBottom() {
        return height - 64;
    }

    int statusTop() {
        return height - 59;
    }

    int recoveryTop() {
        return height - 48;
    }

    int actionsTop() {
        return height - 26;
    }
}
