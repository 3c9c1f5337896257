/*
 * Client-side panel that draws a linked ore-processing view in a fixed 470×468 logical space,
 * scaled to fit the screen, and turns clicks, wheel turns and keys into LinkedRequest packets.
 * Each server reply arrives through accept as one NBT snapshot that replaces state, and every draw
 * reads only from that snapshot while tick keeps polling for a new one. The main view (stages,
 * status, upgrade levels, purchase, product grid) and the smelt settings view (rule list, bulk
 * scopes, mode and limit) share these fields. layout must run before draw, click or scroll, since
 * it sets the scale and origin they use to map screen coordinates.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
final class LinkedOrePanel extends Gui {
    /**
     * Logical panel size. Drawing and hit tests work in these units, and layout maps them onto the
     * real screen.
     */
    private static final int WIDTH = 470;
    private static final int HEIGHT = 468;
    private static final int CYAN = 0xFF72C5C2, MUTED = 0xFF8A979F, TEXT = 0xFFD5DCE0;
    private static final String GUI = "gui.dysoncubeproject.ore_processing.";
    /**
     * Left edges of the three upgrade columns, 146 apart, which line up with the three stage boxes
     * in drawMain.
     */
    private static final int[] LEVEL_X = {18, 164, 310};
    private static final String[] LEVELS = {"parallel", "output", "energy"};
    private static final int[] LEVEL_COLORS = {0xFF58A6A0, 0xFF9C83C7, 0xFFD09A59};
    private static final String[] STAGES = {"grinding", "washing", "smelting"};
    private static final int[] STAGE_COLORS = {0xFF5D8FA8, 0xFF5A9A96, 0xFFB88A56};
    /**
     * The product grid is 8 columns by 4 rows, with cells 22 wide on a 24 step, so a 2-unit gap
     * separates them. GRID_WIDTH is therefore 24*8-2 = 190.
     */
    private static final int GRID_X = 18, GRID_Y = 345, GRID_STEP = 24, CELL_SIZE = 22;
    private static final int GRID_WIDTH = GRID_STEP * 8 - 2, GRID_HEIGHT = GRID_STEP * 4 - 2;
    /**
     * Six visible rule rows of 30 units each, so the rule list is 180 units tall from y 74.
     */
    private static final int RULE_ROW_HEIGHT = 30, RULE_LIST_Y = 74, RULE_LIST_HEIGHT = RULE_ROW_HEIGHT * 6;

    private final FontRenderer font;
    private final RenderItem items = new RenderItem();
    private final GuiTextField limit, category;
    private final OreProcessingContainer menu;
    /**
     * The whole server snapshot, replaced by accept. It starts empty, so reads return false, 0 or
     * "" until the first reply.
     */
    private NBTTagCompound state = new NBTTagCompound();
    /**
     * ruleOffset and productRow are the local scroll positions. Every request sends them so the
     * server can fill the matching page.
     */
    private int ruleOffset, productRow, viewportWidth, viewportHeight;
    private float scale;
    private int left, top;
    private boolean settings, bulk, byCategory;
    /**
     * bulkChanged is -1 when there is no bulk result to show, 0 after a failed bulk apply, and
     * otherwise the count the server reports. mode holds an ordinal of
     * OreProcessingSmeltSettings.Mode.
     */
    private int bulkChanged = -1, mode;
    /**
     * An empty selection means no single rule is chosen in the settings view.
     */
    private String selection = "";
    private int ticksToRefresh;
    /**
     * Set by a buy click and cleared only by the next accept, so a second purchase cannot be sent
     * before the server answers.
     */
    private boolean purchasePending;

    LinkedOrePanel(FontRenderer font, OreProcessingContainer menu) {
        this.font = font;
        this.menu = menu;
        limit = new GuiTextField(font, 244, 193, 208, 18);
        // Both fields use the same panel-space coordinates as the drawing, because clicks are
        // converted before they reach them.
        limit.func_146203_f(OreProcessingSmeltSettings.MAX_AMOUNT_DIGITS);
        category = new GuiTextField(font, 244, 78, 208, 18);
        category.func_146203_f(256);
        category.func_146180_a("c:ores");
    }

    void layout(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        // Fits the panel with a 6-unit margin on each side, then clamps the scale to 0.1–1 so it
        // never enlarges. Example: a 500×400 screen gives min(488/470, 388/468) ≈ 0.829, so left =
        // round((500 − 389.7)/2) = 55 and top = round((400 − 388)/2) = 6.
        scale = Math.min((width - 12F) / WIDTH, (height - 12F) / HEIGHT);
        scale = Math.max(0.1F, Math.min(1F, scale));
        left = Math.round((width - WIDTH * scale) / 2F);
        top = Math.round((height - HEIGHT * scale) / 2F);
    }

    boolean linked() {
        return state.func_74767_n("Linked");
    }

    /**
     * The new snapshot may hold fewer rows than before. Both scroll positions are clamped so the
     * next request can't point past the end, and the pending purchase is released so the buy
     * button works again.
     */
    void accept(NBTTagCompound view) {
        state = view;
        purchasePending = false;
        productRow = Math.min(productRow, OreProcessingNetwork.LinkedRequest.lastProductRow(state.func_74762_e("ProductRows")));
        ruleOffset = Math.min(
                ruleOffset, OreProcessingNetwork.LinkedRequest.lastRuleOffset(state.func_74762_e("Count")));
        // BulkChanged is only read when it is present as an int tag (type 3). Otherwise the last
        // bulk result stays on screen.
        if (view.func_150297_b("BulkChanged", 3)) {
            bulkChanged = view.func_74762_e("BulkChanged");
        }
    }

    void tick() {
        // The counter starts at 0, so the first tick polls at once. After that, because request
        // resets it to 20, any user action also puts off the next VIEW poll by 20 ticks.
        if (--ticksToRefresh <= 0) {
            request(OreProcessingNetwork.LinkedRequest.VIEW, 0, "", "");
        }
        // The text-field cursors only advance while the settings view, which contains them, is
        // visible.
        if (settings) {
            limit.func_146178_a();
            category.func_146178_a();
        }
    }

    /**
     * Every outgoing packet passes through here. It resets the poll timer and includes the
     * container's window id and both current scroll positions.
     */
    private void request(int action, int option, String id, String value) {
        ticksToRefresh = 20;
        OreProcessingNetwork.sendLinkedRequest(new OreProcessingNetwork.LinkedRequest(
                menu.field_75152_c, action, option, ruleOffset, productRow, id, value));
    }

    void draw(int mouseX, int mouseY) {
        // Dims the whole screen, then darkens its lower half again, before the scaled panel is
        // drawn on top.
        func_73734_a(0, 0, viewportWidth, viewportHeight, 0xD9080D13);
        func_73734_a(0, viewportHeight / 2, viewportWidth, viewportHeight, 0xC60B1118);
        // The translate and scale are popped in finally, so a failure while drawing cannot leave
        // the transform applied to later rendering.
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(left, top, 0);
            GL11.glScalef(scale, scale, 1);
            func_73734_a(3, 3, WIDTH + 3, HEIGHT + 3, 0xA0000000);
            panel(0, 0, WIDTH, HEIGHT, 0xFF12191E, CYAN);
            line(text("title"), 18, 9, 350, CYAN);
            if (settings) {
                drawSettings();
            } else {
                // Only the main view uses the mouse, for grid hover, so the mouse position is
                // converted into panel units here, the same way click does.
                drawMain(Math.round((mouseX - left) / scale), Math.round((mouseY - top) / scale));
            }
        } finally {
            GL11.glPopMatrix();
        }
    }

    private void drawMain(int mouseX, int mouseY) {
        for (int stage = 0; stage < STAGES.length; stage++) {
            int x = 18 + stage * 146;
            panel(x, 34, 122, 45, 0xFF1B2328, STAGE_COLORS[stage]);
            line(text("stage." + STAGES[stage]), x + 7, 38, 108, STAGE_COLORS[stage]);
            line(text("stage_cost", 4000), x + 7, 57, 108, TEXT);
            if (stage < STAGES.length - 1) {
                line(">", x + 130, 52, 14, MUTED);
            }
        }

        line(text("single_settlement"), 18, 88, 434, TEXT);
        // Any status other than the three listed, including a null-free default, is shown with the
        // no_ore message.
        line(text("status", text("status." + switch (menu.status()) {
            case ACTIVE -> "processed";
            case NEEDS_ENERGY -> "no_energy";
            case PAUSED -> "disabled";
            default -> "no_ore";
        })), 18, 102, 340, TEXT);
        line(text("config", StatCollector.func_74838_a(
                menu.running() ? "options.on" : "options.off"), 12000), 18, 115, 340, TEXT);
        line(text("inputs", 1, value("Pending")), 18, 128, 340, TEXT);
        line(text("last_batch", value("Batch"), value("Energy")), 18,
                141, 340, TEXT);

        line(text("cell.title"), 360, 96, 86, CYAN);
        panel(374, 112, 44, 44, 0xFF161B20, 0xFF53656E);
        line(text("replacement.status", value("Qi"), value("Spare"), value("Purchased")),
                18, 190, 434, 0xFFB9A5D8);
        // Upgrade boxes use their own colours only when Qi or Spare is non-zero. value turns a
        // missing entry into "0", which counts as nothing available.
        boolean canUpgrade = !"0".equals(value("Qi")) || !"0".equals(value("Spare"));
        for (int i = 0; i < LEVELS.length; i++) {
            int accent = canUpgrade ? LEVEL_COLORS[i] : 0xFF465158;
            panel(LEVEL_X[i], 206, 142, 34, 0xFF20292F, accent);
            line(text("upgrade." + LEVELS[i], value("Level" + i)), LEVEL_X[i] + 5, 210,
                    132, accent);
            // The energy column (index 2) shows a bare "÷" followed by its power value instead of
            // a translated line.
            String actual = i == 2
                    ? "÷" + value("Power" + i)
                    : text("upgrade." + LEVELS[i] + ".actual", value("Power" + i));
            line(actual, LEVEL_X[i] + 5, 226, 132, TEXT);
        }
        button("allocate.evenly", 18, 251, 210, 20, LEVEL_COLORS[0]);
        button("allocate.smart", 238, 251, 214, 20, LEVEL_COLORS[1]);
        for (int i = 0; i < LEVELS.length; i++) {
            // This geometry, with the energy button shifted 6 units and the output button 142
            // wide, must match the hit test in click.
            button("allocate.max." + LEVELS[i], LEVEL_X[i] + (i == 2 ? 6 : 0), 273, i == 1 ? 142 : 136, 20, LEVEL_COLORS[i]);
        }
        // The cyan edge follows the same condition that click uses to allow a purchase.
        panel(18, 296, 434, 22, 0xFF20292F,
                state.func_74767_n("Affordable") && !purchasePending ? CYAN : MUTED);
        line(text("replacement.buy", value("Cost")), 24, 301, 422, TEXT);
        drawProducts(mouseX, mouseY);
        button("export.smelt_settings", 218, 435, 230, 22, CYAN);
    }

    private void drawProducts(int mouseX, int mouseY) {
        NBTTagList products = state.func_150295_c("Products", 10);
        line(text("products", value("StoredProducts"), value("TotalProcessed")),
                18, 325, 434, CYAN);
        NBTTagCompound hovered = null;
        Minecraft client = Minecraft.func_71410_x();
        // Always draws all 32 cells and fills only as many as the snapshot's Products list holds.
        // Index i lands at column i%8 and row i/8, so index 13 is at x = 18+5*24 = 138, y =
        // 345+1*24 = 369.
        for (int index = 0; index < 32; index++) {
            int x = GRID_X + index % 8 * GRID_STEP;
            int y = GRID_Y + index / 8 * GRID_STEP;
            panel(x, y, CELL_SIZE, CELL_SIZE, 0xFF20292F, 0xFF53656E);
            if (index >= products.func_74745_c()) {
                continue;
            }
            NBTTagCompound row = products.func_150305_b(index);
            ItemStack stack = ItemStack.func_77949_a(row.func_74775_l("Stack"));
            // Rows whose stack NBT can't be read keep their empty cell and can't be hovered.
            if (stack == null) {
                continue;
            }
            // Item lighting is switched on only around the icon render, and depth testing is
            // turned off so the amount text draws over the icon.
            RenderHelper.func_74520_c();
            items.func_82406_b(
                    font, client.func_110434_K(), stack, x + 3, y + 3);
            RenderHelper.func_74518_a();
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            line(row.func_74779_i("Amount"), x + 2, y + 13, 18, TEXT);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // If the mouse is over a cell, that row is shown in the detail box below instead of
            // the page and help text.
            if (inside(mouseX, mouseY, x, y, CELL_SIZE, CELL_SIZE)) {
                hovered = row;
            }
        }

        if (hovered == null) {
            // The page number comes from the server's ProductRow, not the local productRow. It is
            // shown one-based, and the page count is at least 1.
            line(text("page", state.func_74762_e("ProductRow") + 1,
                    Math.max(1, state.func_74762_e("ProductRows"))), 218, 347, 230, MUTED);
            font.func_78279_b(text("output_help"), 218, 367, 230, TEXT);
            return;
        }
        panel(218, 344, 234, 84, 0xFF161B20, CYAN);
        ItemStack stack = ItemStack.func_77949_a(hovered.func_74775_l("Stack"));
        if (stack != null) {
            line(stack.func_82833_r(), 225, 351, 220, CYAN);
        }
        line(text("exact_full") + hovered.func_74779_i("Amount"), 225, 375, 220, TEXT);
    }

    private void drawSettings() {
        button("export.back", 382, 6, 70, 22, CYAN);
        line(text("export.smelt_settings_title"), 18, 30, 434, CYAN);
        // Only the button for the active bulk scope is highlighted.
        button("export.smelt_bulk_all", 244, 50, 100, 22, bulk && !byCategory ? CYAN : MUTED);
        button("export.smelt_bulk_tag", 350, 50, 102, 22, bulk && byCategory ? CYAN : MUTED);
        NBTTagList rows = state.func_150295_c("Rows", 10);
        for (int i = 0; i < rows.func_74745_c(); i++) {
            NBTTagCompound row = rows.func_150305_b(i);
            String id = row.func_74779_i("Id");
            int y = RULE_LIST_Y + i * RULE_ROW_HEIGHT;
            panel(18, y, 198, RULE_ROW_HEIGHT - 1, 0xFF20292F, id.equals(selection) ? CYAN : MUTED);
            // The square marks whether a rule's Mode is 0. Clicking left of x 35 on a row, over
            // this mark, cycles that rule's mode.
            String prefix = row.func_74762_e("Mode") == 0 ? "□ " : "■ ";
            line(prefix + id, 23, y + 7, 187, TEXT);
        }
        line(text("export.list_help", state.func_74762_e("Count")), 18,
                258, 198, MUTED);
        // In single mode with no rule chosen, only a prompt is shown, and none of the editing
        // controls.
        if (!bulk && selection.isEmpty()) {
            font.func_78279_b(text("export.smelt_select_item"), 244, 104, 208, MUTED);
            return;
        }
        // A leading '#' is dropped only for the scope label. saveSmeltRule sends the field text
        // unchanged.
        String tag = category.func_146179_b().trim();
        if (tag.startsWith("#")) {
            tag = tag.substring(1);
        }
        if (bulk && byCategory) {
            category.func_146194_f();
        }
        String scope = byCategory
                ? text("export.smelt_bulk_tag_scope", tag) : text("export.smelt_bulk_all_scope");
        line(bulk ? scope : selection, 244, 104, 208, CYAN);
        button("export.smelt_mode."
                + OreProcessingSmeltSettings.Mode.values()[mode].name().toLowerCase(Locale.ROOT),
                244, 137, 208, 22, CYAN);
        // The limit field is always shown for a single rule, but in bulk only for LIMITED mode.
        // clickSettings and type use nearly the same condition to route input to it.
        if (!bulk || mode == OreProcessingSmeltSettings.Mode.LIMITED.ordinal()) {
            line(text("export.smelt_limit_label"), 244, 178, 208, TEXT);
            limit.func_146194_f();
        }
        NBTTagCompound selected = selectedRow();
        if (!bulk && selected != null) {
            line(text("export.smelt_processed", selected.func_74779_i("Processed")),
                    244, 216, 208, TEXT);
        }
        // In bulk the apply button takes the full width, because the reset button exists only for
        // a single rule.
        button(bulk ? "export.smelt_bulk_apply" : "export.save", 244, 245, bulk ? 208 : 100, 22, CYAN);
        if (!bulk) {
            button("export.reset", 350, 245, 102, 22, 0xFFC09B62);
        }

        if (bulk) {
            // The bulk result text has three cases: -1 shows the per-item hint, 0 shows failure,
            // and any other count shows it as applied.
            String detail = bulkChanged < 0
                    ? text("export.smelt_bulk_per_item")
                    : text(bulkChanged == 0 ? "export.smelt_bulk_failed" : "export.smelt_bulk_applied", bulkChanged);
            font.func_78279_b(detail, 244, 278, 208, TEXT);
        }
    }

    boolean click(int mouseX, int mouseY, int button, boolean shift) {
        // Only the left button acts. Every call returns true, so the caller treats every click as
        // consumed.
        if (button != 0) return true;
        // Convert screen coordinates into the scaled panel space
        int x = Math.round((mouseX - left) / scale);
        int y = Math.round((mouseY - top) / scale);
        if (settings) {
            clickSettings(x, y);
        } else if (inside(x, y, 218, 435, 230, 22)) {
            settings = true;
        } else if (inside(x, y, 18, 296, 434, 22)
                && !purchasePending && state.func_74767_n("Affordable")) {
            purchasePending = true;
            request(OreProcessingNetwork.LinkedRequest.BUY, 0, "", value("Purchased"));
        } else if (inside(x, y, 18, 251, 210, 20)) {
            request(OreProcessingNetwork.LinkedRequest.EVENLY, 0, "", "");
        } else if (inside(x, y, 238, 251, 214, 20)) {
            request(OreProcessingNetwork.LinkedRequest.SMART, 0, "", "");
        } else if (inside(x, y, GRID_X, GRID_Y, GRID_WIDTH, GRID_HEIGHT)) {
            // Integer division picks the cell, then the exact cell check rejects the 2-unit gaps.
            // Example: x = 89 gives column (89−18)/24 = 2, but that cell spans 66–87, so nothing
            // is taken.
            int column = (x - GRID_X) / GRID_STEP;
            int row = (y - GRID_Y) / GRID_STEP;
            NBTTagList items = state.func_150295_c("Products", 10);
            int index = row * 8 + column;
            if (index < items.func_74745_c()
                    && inside(x, y, GRID_X + column * GRID_STEP, GRID_Y + row * GRID_STEP, CELL_SIZE, CELL_SIZE)) {
                request(OreProcessingNetwork.LinkedRequest.TAKE_PRODUCT, 0, items.func_150305_b(index).func_74779_i("Key"), "");
            }
        } else {
            // Clicking a level box allocates to it, or maximizes it if shift is held. The max
            // buttons below always maximize. The option sent is the level index.
            for (int i = 0; i < LEVELS.length; i++) {
                if (inside(x, y, LEVEL_X[i], 206, 142, 34)) {
                    request(shift ? OreProcessingNetwork.LinkedRequest.MAXIMIZE : OreProcessingNetwork.LinkedRequest.ALLOCATE, i, "", "");
                } else if (inside(x, y, LEVEL_X[i] + (i == 2 ? 6 : 0), 273, i == 1 ? 142 : 136, 20)) {
                    request(OreProcessingNetwork.LinkedRequest.MAXIMIZE, i, "", "");
                }
            }
        }
        return true;
    }

    private void clickSettings(int x, int y) {
        // Text fields see the click first so they can gain or lose focus, even when the same click
        // also hits a button below.
        if (!bulk && !selection.isEmpty() || mode == OreProcessingSmeltSettings.Mode.LIMITED.ordinal()) {
            limit.func_146192_a(x, y, 0);
        }
        if (bulk && byCategory) {
            category.func_146192_a(x, y, 0);
        }
        if (inside(x, y, 382, 6, 70, 22)) settings = false;
        else if (inside(x, y, 244, 50, 100, 22)) selectBulk(false);
        else if (inside(x, y, 350, 50, 102, 22)) selectBulk(true);
        else if (inside(x, y, 18, RULE_LIST_Y, 198, RULE_LIST_HEIGHT)) {
            // Row index comes from the offset within the list. For example, y = 140 gives
            // (140−74)/30 = 2, the third row. Selecting a row loads its mode and limit and leaves
            // bulk mode.
            int index = (y - RULE_LIST_Y) / RULE_ROW_HEIGHT;
            NBTTagList rows = state.func_150295_c("Rows", 10);
            if (index >= rows.func_74745_c()) return;
            NBTTagCompound row = rows.func_150305_b(index);
            selection = row.func_74779_i("Id");
            mode = row.func_74762_e("Mode");
            limit.func_146180_a(row.func_74779_i("Limit"));
            bulk = false;
            if (x < 35) advanceSmeltMode();
        } else if (bulk || !selection.isEmpty()) {
            if (inside(x, y, 244, 137, 208, 22)) advanceSmeltMode();
            else if (inside(x, y, 244, 245, bulk ? 208 : 100, 22)) saveSmeltRule();
            else if (!bulk && inside(x, y, 350, 245, 102, 22)) {
                request(OreProcessingNetwork.LinkedRequest.RESET_RULE, 0, selection, "");
            }
        }
    }

    private void saveSmeltRule() {
        // A bulk apply returns the rule list to its top and clears the old result before sending.
        // A limit is sent only in LIMITED mode, and the category text only for a tag scope.
        if (bulk) {
            ruleOffset = 0;
            bulkChanged = -1;
            request(byCategory ? OreProcessingNetwork.LinkedRequest.SET_CATEGORY : OreProcessingNetwork.LinkedRequest.SET_ALL, mode,
                    byCategory ? category.func_146179_b() : "",
                    mode == OreProcessingSmeltSettings.Mode.LIMITED.ordinal()
                            ? limit.func_146179_b() : "");
        } else {
            if (selection.isEmpty()) return;
            request(OreProcessingNetwork.LinkedRequest.SET_RULE, mode, selection, limit.func_146179_b());
        }
        // Both fields lose focus after saving, so Enter in type does not save again until a field
        // is clicked.
        limit.func_146195_b(false);
        category.func_146195_b(false);
    }

    private void selectBulk(boolean tagged) {
        // Entering bulk from single mode starts from the chosen rule's mode, or ALL if none is
        // chosen, and clears the selection. Switching between the two bulk scopes keeps the
        // current mode.
        if (!bulk) {
            NBTTagCompound selected = selectedRow();
            mode = selected == null
                    ? OreProcessingSmeltSettings.Mode.ALL.ordinal()
                    : selected.func_74762_e("Mode");
            selection = "";
        }
        bulk = true;
        byCategory = tagged;
        bulkChanged = -1;
        limit.func_146195_b(false);
        category.func_146195_b(false);
    }

    private void advanceSmeltMode() {
        // Wraps past the last Mode back to the first. A single rule is saved at once, while a bulk
        // mode change stays local until apply is clicked.
        mode = (mode + 1) % OreProcessingSmeltSettings.Mode.values().length;
        bulkChanged = -1;
        if (!bulk) {
            request(OreProcessingNetwork.LinkedRequest.SET_RULE, mode, selection,
                    mode == OreProcessingSmeltSettings.Mode.LIMITED.ordinal() ? limit.func_146179_b() : "");
        }
    }

    void scroll(int mouseX, int mouseY, int wheel) {
        if (wheel == 0) {
            return;
        }
        int x = Math.round((mouseX - left) / scale);
        int y = Math.round((mouseY - top) / scale);
        // Turning the wheel toward the user (negative) moves one row or rule down the list.
        int step = wheel < 0 ? 1 : -1;
        int next;
        if (settings) {
            if (!inside(x, y, 18, RULE_LIST_Y, 205, RULE_LIST_HEIGHT)) {
                return;
            }
            // The step is clamped between 0 and the last offset for the snapshot's Count. Nothing
            // is sent when the clamp leaves the position unchanged.
            next = Math.max(0, Math.min(
                    OreProcessingNetwork.LinkedRequest.lastRuleOffset(state.func_74762_e("Count")),
                    ruleOffset + step));
            if (next == ruleOffset) {
                return;
            }
            ruleOffset = next;
        } else {
            if (!inside(x, y, GRID_X, GRID_Y, GRID_WIDTH, GRID_HEIGHT)) {
                return;
            }
            next = Math.max(0, Math.min(
                    OreProcessingNetwork.LinkedRequest.lastProductRow(state.func_74762_e("ProductRows")),
                    productRow + step));
            if (next == productRow) {
                return;
            }
            productRow = next;
        }
        // Asks for a fresh view at once so the new page does not wait for the next poll.
        request(OreProcessingNetwork.LinkedRequest.VIEW, 0, "", "");
    }

    boolean type(char character, int key) {
        // Returning false lets the caller handle keys while the main view is open.
        if (!settings) return false;
        if (key == Keyboard.KEY_ESCAPE) {
            settings = false;
            return true;
        }
        // Key 28 with either field focused saves, just as the save or apply button does.
        if (key == 28 && (limit.func_146206_l() || category.func_146206_l())) {
            saveSmeltRule();
            return true;
        }
        // The category field gets the key first, and only in tag scope. The limit field takes it
        // otherwise under its visibility rule. Any accepted keystroke hides the previous bulk
        // result.
        boolean handled = bulk && byCategory && category.func_146201_a(character, key);
        if (!handled && (!bulk && !selection.isEmpty()
                || mode == OreProcessingSmeltSettings.Mode.LIMITED.ordinal())) {
            handled = limit.func_146201_a(character, key);
        }
        if (handled) bulkChanged = -1;
        return handled;
    }

    /**
     * Linear search of the snapshot's Rows for the selected Id. It returns null when nothing
     * matches.
     */
    private NBTTagCompound selectedRow() {
        NBTTagList list = state.func_150295_c("Rows", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound row = list.func_150305_b(i);
            if (selection.equals(row.func_74779_i("Id"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Missing or empty entries read as "0", so the formatted lines never show a blank number.
     */
    private String value(String name) {
        String value = state.func_74779_i(name);
        return value.isEmpty() ? "0" : value;
    }

    /**
     * Every key is looked up under the panel's translation prefix and formatted with the
     * arguments.
     */
    private static String text(String key, Object... args) {
        return StatCollector.func_74837_a(GUI + key, args);
    }

    private void button(String key, int x, int y, int width, int height, int accent) {
        panel(x, y, width, height, 0xFF20292F, accent);
        line(text(key), x + 5, y + 6, width - 10, accent);
    }

    /**
     * The text is cut to the given pixel width before drawing, so long values cannot overflow
     * their box.
     */
    private void line(String value, int x, int y, int width, int color) {
        font.func_78276_b(font.func_78269_a(value, width), x, y, color);
    }

    /**
     * Fills the full rectangle with the edge colour, then the area inset by one unit with the fill
     * colour, which leaves a 1-unit border.
     */
    private static void panel(int x, int y, int width, int height, int fill, int edge) {
        func_73734_a(x, y, x + width, y + height, edge);
        func_73734_a(x + 1, y + 1, x + width - 1, y + height - 1, fill);
    }

    /**
     * Half-open test: a point is inside when it lies in [left, left+width) and [top, top+height).
     */
    private static boolean inside(int x, int y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }
}
