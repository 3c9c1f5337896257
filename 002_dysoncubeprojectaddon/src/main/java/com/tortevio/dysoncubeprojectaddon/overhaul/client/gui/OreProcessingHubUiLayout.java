/*
 * Holds the fixed coordinates for the ore processing hub screen: its main view, the stage row, the
 * inventory picker, the product grid and detail area, and the settings view. It also has helpers
 * that turn those coordinates into hit tests and into positions that adapt to scale.
 * settingsLayout and productLayout take the GUI scale and the font line height and convert text
 * height into layout units. Each control starts at its fixed default and moves down only when
 * taller text would otherwise collide with the control above it. The hit-test helpers take points
 * in the same space as the constants and return an index, or -1 when the point misses. Nothing
 * here holds state.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

final class OreProcessingHubUiLayout {
    static final int MAIN_WIDTH = 470;
    static final int MAIN_HEIGHT = 468;
    static final int MAIN_LOWER_SHIFT = 33;
    static final int MAIN_PRODUCT_SHIFT = 29;

    /**
     * The three stage boxes sit side by side, each 122 wide on a 146 pitch, which leaves a 24
     * pixel gap between neighbours.
     */
    static final int STAGE_COUNT = 3;
    static final int STAGE_X = 18;
    static final int STAGE_Y = 34;
    static final int STAGE_SPACING = 146;
    static final int STAGE_WIDTH = 122;
    static final int STAGE_HEIGHT = 45;
    static final int STAGE_LABEL_X = 7;
    static final int STAGE_LABEL_Y = 4;
    static final int STAGE_LABEL_WIDTH = 108;
    static final int STAGE_LABEL_HEIGHT = 37;

    static final int STATUS_Y = 102;
    static final int STATUS_HEIGHT = 82;
    static final int STATUS_TEXT_WIDTH = 340;
    static final int PROCESSING_CELL_X = 374;
    static final int PROCESSING_CELL_Y = 112;
    static final int PROCESSING_CELL_SIZE = 44;
    static final int PROCESSING_CELL_LABEL_X = 360;
    static final int PROCESSING_CELL_LABEL_Y = 96;

    /**
     * The 9 by 4 picker covers 36 visual slots, the count that playerInventoryIndexForVisualSlot
     * maps onto inventory indexes 0 to 35.
     */
    static final int PICKER_GRID_COLUMNS = 9;
    static final int PICKER_GRID_ROWS = 4;
    static final int PICKER_SLOT_SPACING = 36;
    static final int PICKER_SLOT_SIZE = 34;
    static final int PICKER_GRID_X = 74;
    static final int PICKER_GRID_Y = 118;
    static final int PICKER_BACK_X = 382;
    static final int PICKER_BACK_Y = 6;
    static final int PICKER_BACK_WIDTH = 70;
    static final int PICKER_HELP_X = 38;
    static final int PICKER_HELP_Y = 278;
    static final int PICKER_HELP_WIDTH = 394;
    static final int PICKER_HELP_HEIGHT = 164;

    static final int GRID_X = 18;
    static final int GRID_Y = 345;
    static final int GRID_COLUMNS = 8;
    static final int GRID_ROWS = 4;
    static final int CELL_SIZE = 24;

    static final int SETTINGS_SEARCH_Y = 50;
    static final int SETTINGS_LIST_X = 18;
    static final int SETTINGS_LIST_Y = 74;
    static final int SETTINGS_ROW_HEIGHT = 30;
    static final int SETTINGS_ROW_WIDTH = 198;
    static final int SETTINGS_VISIBLE_ROWS = 6;
    /**
     * With the defaults this is 30 × 6 = 180. The scaled SettingsLayout computes its own
     * listHeight instead of using this value.
     */
    static final int SETTINGS_LIST_HEIGHT = SETTINGS_ROW_HEIGHT * SETTINGS_VISIBLE_ROWS;
    static final int SETTINGS_SCROLL_REGION_WIDTH = 205;
    static final int SETTINGS_SCROLLBAR_X = 220;
    static final int SETTINGS_DETAIL_X = 244;
    static final int SETTINGS_DETAIL_WIDTH = 208;
    static final int SETTINGS_BULK_Y = 50;
    static final int SETTINGS_BULK_ALL_X = 244;
    static final int SETTINGS_BULK_ALL_WIDTH = 100;
    static final int SETTINGS_BULK_TAG_X = 350;
    static final int SETTINGS_BULK_TAG_WIDTH = 102;
    static final int SETTINGS_TAG_INPUT_Y = 78;
    static final int SETTINGS_IDENTITY_Y = 104;
    static final int SETTINGS_IDENTITY_HEIGHT = 28;
    static final int SETTINGS_MODE_Y = 137;
    static final int SETTINGS_SAVE_Y = 245;
    static final int SETTINGS_LIMIT_INPUT_Y = 193;
    static final int SETTINGS_HELP_Y = 258;
    static final int SETTINGS_BACK_Y = 6;
    static final int SETTINGS_BACK_X = 382;
    static final int SETTINGS_BACK_WIDTH = 70;

    static final int DETAIL_X = 218;
    static final int DETAIL_Y = 344;
    static final int DETAIL_WIDTH = 234;
    static final int DETAIL_HEIGHT = 84;
    static final int DETAIL_LINE_CHARACTERS = 32;
    static final int DETAIL_VISIBLE_LINES = 4;
    static final int SETTINGS_NAME_VISIBLE_LINES = 2;
    static final int DETAIL_IDENTITY_VISIBLE_LINES = 2;

    static final int MAIN_SETTINGS_BUTTON_X = 218;
    static final int MAIN_SETTINGS_BUTTON_Y = 435;
    static final int MAIN_SETTINGS_BUTTON_WIDTH = 230;
    static final int MAIN_SETTINGS_BUTTON_HEIGHT = 22;
    static final int REPLACEMENT_QI_BUTTON_X = 18;
    static final int REPLACEMENT_QI_BUTTON_Y = 296;
    static final int REPLACEMENT_QI_BUTTON_WIDTH = 434;
    static final int REPLACEMENT_QI_BUTTON_HEIGHT = 22;
    static final int PRODUCT_SUMMARY_Y = 325;
    static final int PRODUCT_PAGE_Y = 347;
    static final int PRODUCT_HELP_Y = 367;
    static final int PRODUCT_HELP_HEIGHT = 60;

    /**
     * Uses the fixed list top and row height, so row 2 gives 74 + 2 × 30 = 134.
     * SettingsLayout.rowY gives the scaled equivalent.
     */
    static int settingsRowY(int visibleRow) {
        return SETTINGS_LIST_Y + visibleRow * SETTINGS_ROW_HEIGHT;
    }

    /**
     * Example at scale 0.5 with a font height of 9: inputPixels = max(18, 9) = 18, inputHeight =
     * ceil(18 / 0.5) = 36, lineHeight = 18 and controlHeight = max(22, 30) = 30. That gives listY
     * = max(74, 50 + 36 + 6) = 92 and rowHeight = max(30, 24) = 30. At scale 2 the same font
     * leaves every default unchanged.
     */
    static SettingsLayout settingsLayout(float scale, int fontLineHeight, boolean showTag) {
        // A NaN, infinite, zero or negative scale falls back to 1, so the divisions below never
        // divide by zero.
        float safeScale = Float.isFinite(scale) && scale > 0 ? scale : 1.0f;
        // inputPixels is the input height in real screen pixels, never under 18. The next line
        // converts it back to layout units and rounds up.
        int inputPixels = Math.max(18, Math.round(18.0f * safeScale));
        int inputHeight = (int) Math.ceil(inputPixels / safeScale);
        int lineHeight = (int) Math.ceil(Math.max(1, fontLineHeight) / safeScale);
        int controlHeight = Math.max(22, lineHeight + 12);
        int listY = Math.max(SETTINGS_LIST_Y, SETTINGS_SEARCH_Y + inputHeight + 6);
        int rowHeight = Math.max(SETTINGS_ROW_HEIGHT, lineHeight + 6);
        int listHeight = rowHeight * SETTINGS_VISIBLE_ROWS;
        int tagY = Math.max(SETTINGS_TAG_INPUT_Y, SETTINGS_BULK_Y + controlHeight + 6);
        // When the tag input is shown, the detail block starts below it. Otherwise it starts
        // directly under the bulk buttons.
        int detailY = showTag ? tagY + inputHeight + 8 : SETTINGS_BULK_Y + controlHeight + 8;
        int identityY = Math.max(SETTINGS_IDENTITY_Y, detailY);
        int identityHeight = Math.max(SETTINGS_IDENTITY_HEIGHT, lineHeight + 4);
        int modeY = identityY + identityHeight + 5;
        int limitLabelY = modeY + controlHeight + 8;
        int limitInputY = Math.max(SETTINGS_LIMIT_INPUT_Y, limitLabelY + lineHeight + 8);
        int saveY = Math.max(SETTINGS_SAVE_Y, limitInputY + inputHeight + 12);
        int infoY = saveY + controlHeight + 12;
        int helpY = listY + listHeight + 8;
        // The info and help heights run down to a bottom edge at 450 and are held at a minimum of
        // 1, so a crowded layout never produces a zero or negative height.
        return new SettingsLayout(inputPixels, controlHeight, listY, rowHeight, listHeight, tagY, identityY,
                identityHeight, modeY, limitLabelY, limitInputY, saveY, infoY,
                Math.max(1, 450 - infoY), helpY, Math.max(1, 450 - helpY));
    }

    record SettingsLayout(
            int inputPixels,
            int controlHeight,
            int listY,
            int rowHeight,
            int listHeight,
            int tagInputY,
            int identityY,
            int identityHeight,
            int modeY,
            int limitLabelY,
            int limitInputY,
            int saveY,
            int infoY,
            int infoHeight,
            int helpY,
            int helpHeight) {
        /**
         * Uses the scaled listY and rowHeight, so rows follow any shift that settingsLayout
         * applied.
         */
        int rowY(int visibleRow) {
            return listY + visibleRow * rowHeight;
        }
    }

    /**
     * Example at scale 1 with a font height of 9: pageY = max(347, 338) = 347 and helpY = max(367,
     * 360) = 367. Then helpHeight = min(60, 64) = 60, identityHeight = 25, quantityY = 349 + 25 +
     * 4 = 378 and quantityHeight = 424 − 378 = 46.
     */
    static ProductLayout productLayout(float scale, int fontLineHeight) {
        float safeScale = Float.isFinite(scale) && scale > 0 ? scale : 1.0f;
        int lineHeight = (int) Math.ceil(Math.max(1, fontLineHeight) / safeScale);
        int pageY = Math.max(PRODUCT_PAGE_Y, PRODUCT_SUMMARY_Y + lineHeight + 4);
        int helpY = Math.max(PRODUCT_HELP_Y, pageY + lineHeight + 4);
        // The help area is capped at 60 and shrinks so that it ends by 431, but never below 1.
        int helpHeight = Math.min(PRODUCT_HELP_HEIGHT, Math.max(1, 431 - helpY));
        int identityHeight = Math.max(25, lineHeight);
        // The identity row stays at 349 whatever the scale. Only its height and the quantity area
        // below it grow with the font.
        int identityY = 349;
        int quantityY = identityY + identityHeight + 4;
        return new ProductLayout(pageY, helpY, helpHeight, identityY, identityHeight, quantityY,
                Math.max(1, 424 - quantityY));
    }

    record ProductLayout(int pageY, int helpY, int helpHeight, int identityY, int identityHeight, int quantityY,
            int quantityHeight) {
    }

    /**
     * Ten items give a maximum offset of 4. Six or fewer give 0, so the list cannot scroll.
     */
    static int maxSettingsOffset(int itemCount) {
        return Math.max(0, itemCount - SETTINGS_VISIBLE_ROWS);
    }

    static int maxTextScrollOffset(int lineCount, int visibleLines) {
        // visibleLines is raised to at least 1. Seven lines with 4 visible give an offset of 3.
        return Math.max(0, lineCount - Math.max(1, visibleLines));
    }

    /**
     * Only these two exact id strings match. A null id returns false because equals is called on
     * the literals.
     */
    static boolean isSupportedProcessingCell(String itemId) {
        return "dysoncubeproject_addon:dyson_storage_cell".equals(itemId)
                || "dysoncubeproject_addon:dyson_exact_storage_cell".equals(itemId);
    }

    /**
     * Indexes outside 0 to 35 return -1. For example, visual 0 maps to inventory 9, visual 26 maps
     * to 35 and visual 27 maps to hotbar slot 0.
     */
    static int playerInventoryIndexForVisualSlot(int visualSlot) {
        if (visualSlot < 0 || visualSlot >= PICKER_GRID_COLUMNS * PICKER_GRID_ROWS) {
            return -1;
        }
        // The first three visual rows map to inventory slots 9-35; the last row maps to the hotbar (0-8).
        return visualSlot < PICKER_GRID_COLUMNS * 3 ? visualSlot + PICKER_GRID_COLUMNS
                : visualSlot - PICKER_GRID_COLUMNS * 3;
    }

    /**
     * Each slot is 34 wide on a 36 pitch, so points in the 2 pixel gaps return -1. For example,
     * (115, 123) falls in visual slot 1, which maps to inventory index 10.
     */
    static int playerInventoryIndexAt(int x, int y) {
        int visualSlots = PICKER_GRID_COLUMNS * PICKER_GRID_ROWS;
        for (int visualSlot = 0; visualSlot < visualSlots; visualSlot++) {
            int slotX = PICKER_GRID_X + (visualSlot % PICKER_GRID_COLUMNS) * PICKER_SLOT_SPACING;
            int slotY = PICKER_GRID_Y + (visualSlot / PICKER_GRID_COLUMNS) * PICKER_SLOT_SPACING;
            if (x >= slotX && x < slotX + PICKER_SLOT_SIZE && y >= slotY && y < slotY + PICKER_SLOT_SIZE) {
                return playerInventoryIndexForVisualSlot(visualSlot);
            }
        }
        return -1;
    }

    /**
     * Stage i spans x from 18 + 146i up to 122 more, exclusive. x = 170 lands in stage 1, whose
     * span is 164 to 286, and points in the gaps return -1.
     */
    static int stageIndexAt(int x, int y) {
        if (y < STAGE_Y || y >= STAGE_Y + STAGE_HEIGHT) {
            return -1;
        }
        for (int i = 0; i < STAGE_COUNT; i++) {
            int left = STAGE_X + i * STAGE_SPACING;
            if (x >= left && x < left + STAGE_WIDTH) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 8 × 24 − 2 = 190, and likewise 4 × 24 − 2 = 94 for the height below.
     */
    static int gridRenderedWidth() {
        return GRID_COLUMNS * CELL_SIZE - 2;
    }

    static int gridRenderedHeight() {
        return GRID_ROWS * CELL_SIZE - 2;
    }

    /**
     * With the constants this is x in [208, 452) and y in [345, 439). The area starts at the
     * grid's right edge, so it includes the strip between the grid and the detail panel.
     */
    static boolean insideProductDetailsInteraction(int x, int y) {
        int left = GRID_X + gridRenderedWidth();
        int right = DETAIL_X + DETAIL_WIDTH;
        int top = GRID_Y;
        int bottom = GRID_Y + gridRenderedHeight();
        return x >= left && x < right && y >= top && y < bottom;
    }

    private OreProcessingHubUiLayout() {
    }
}
