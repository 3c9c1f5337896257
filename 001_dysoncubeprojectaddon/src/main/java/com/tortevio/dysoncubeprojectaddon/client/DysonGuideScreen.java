/*
 * Draws a scaled, client-only guide window with a sidebar of page buttons, a unit toggle, and a
 * scrollable body of localized text. All layout uses fixed coordinates in a 730x430 design space,
 * which x() and y() map to screen pixels through the scale, left and top set in func_73866_w_, so
 * that method must run before any drawing or input. Page changes all pass through select(), which
 * clamps the index, resets scroll state and sets which buttons are enabled. drawBody recomputes
 * lineCount on every frame, and the scrollbar helpers and mouse handlers all derive from
 * lineCount, lineHeight and scroll.
 */
package com.tortevio.dysoncubeprojectaddon.client;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.resources.I18n;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class DysonGuideScreen extends GuiScreen {

    private static final String GUIDE = "guide.dysoncubeproject.";

    /**
     * Maps a sidebar index to the number in its localization keys: index i shows
     * "page.<PAGES[i]>". For example, index 2 reads page.8, the only page that also draws the
     * suffix table.
     */
    private static final int[] PAGES = {
            0, 3, 8, 10, 12, 13, 14, 15, 16, 17, 18, 19
    };

    private static final int WIDTH = 730;
    private static final int HEIGHT = 430;
    private static final int SIDEBAR = 174;
    private static final int CONTENT = 190;
    private static final int CONTENT_WIDTH = 520;
    private static final int TOP = 82;
    private static final int BOTTOM = 386;
    /**
     * Ids 100 to 103 are kept apart from page indices 0 to 11, because func_146284_a treats any
     * other id as a page index.
     */
    private static final int UNIT = 100;

    private static final int PREVIOUS = 101;
    private static final int NEXT = 102;
    private static final int CLOSE = 103;

    private static final int SURFACE = 0xFF121820;
    private static final int RAISED = 0xFF1A2630;
    private static final int SELECTED = 0xFF263B4A;
    private static final int BORDER = 0xFF344B5A;
    private static final int TEXT = 0xFFE8F0F3;
    private static final int MUTED = 0xFF9AAAB4;
    private static final int CYAN = 0xFF64D5E8;
    private static final int BLUE = 0xFF84A7FF;
    private static final int GOLD = 0xFFFFC96B;

    /**
     * Index into PAGES, not the page key itself.
     */
    private int page;
    private int left;
    private int top;
    /**
     * Scroll offset in design units, kept within 0 to maxScroll() by scrollTo.
     */
    private int scroll;
    /**
     * Set by drawBody, so it stays zero and maxScroll() stays zero until the first frame has been
     * drawn.
     */
    private int lineCount;
    private int lineHeight;
    /**
     * The scroll value and mouse y captured when a handle drag starts; drag moves are measured
     * from these.
     */
    private int dragScroll;
    private int dragY;
    private boolean dragging;
    private float scale;

    @Override
    public void func_73866_w_() {
        // Fits the window with a 6 px margin on each side and may enlarge past 1. For example, at
        // 854x480 the scale is min(842/730, 468/430), which is about min(1.153, 1.088) = 1.088.
        this.scale = Math.max(0.1F, Math.min(
                (this.field_146294_l - 12.0F) / WIDTH,
                (this.field_146295_m - 12.0F) / HEIGHT));
        this.left = (this.field_146294_l - Math.round(WIDTH * this.scale)) / 2;
        this.top = (this.field_146295_m - Math.round(HEIGHT * this.scale)) / 2;
        // Line height in design units, so that a line stays about 12 screen pixels tall at any
        // scale. At scale 0.5 it is 24 units, which maps to 12 px.
        this.lineHeight = Math.max(1, Math.round(12.0F / this.scale));
        this.dragging = false;

        // Rebuilding the list from scratch keeps a single set of buttons when this runs again,
        // such as after a resize.
        this.field_146292_n.clear();
        this.field_146292_n.add(button(UNIT, 12, 43, 150, 17,
                DysonNumberDisplay.label(), GOLD));

        for (int index = 0; index < PAGES.length; index++) {
            this.field_146292_n.add(button(index, 12, 64 + index * 18, 150, 17,
                    title(index), CYAN));
        }

        this.field_146292_n.add(button(PREVIOUS, 190, 398, 100, 20,
                I18n.func_135052_a(GUIDE + "previous"), CYAN));
        this.field_146292_n.add(button(NEXT, 298, 398, 100, 20,
                I18n.func_135052_a(GUIDE + "next"), CYAN));
        this.field_146292_n.add(button(CLOSE, 618, 398, 100, 20,
                I18n.func_135052_a(GUIDE + "close"), CYAN));
        // Reapplies the current page so the new buttons get their enabled states. Because the page
        // is unchanged, the scroll position is kept.
        select(this.page);
    }

    private GuiButton button(int id, int x, int y, int w, int h, String label, int accent) {
        // Width and height come from the difference of the mapped edges, so a button's edges round
        // the same way as fill() and card(). Each is at least 1 px.
        return new GuideButton(id, x(x), y(y),
                Math.max(1, x(x + w) - x(x)), Math.max(1, y(y + h) - y(y)),
                label, accent);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == UNIT) {
            DysonNumberDisplay.toggle();
            button.field_146126_j = DysonNumberDisplay.label();
        } else if (button.field_146127_k == PREVIOUS) {
            select(this.page - 1);
        } else if (button.field_146127_k == NEXT) {
            select(this.page + 1);
        } else if (button.field_146127_k == CLOSE) {
            this.field_146297_k.func_147108_a(null);
        } else {
            // Sidebar buttons have ids equal to their index into PAGES.
            select(button.field_146127_k);
        }
    }

    private void select(int target) {
        // Clamping makes Previous on page 0 and Next on the last page no-ops, for both the arrow
        // keys and the buttons.
        int selected = Math.max(0, Math.min(PAGES.length - 1, target));
        // Scroll and drag state reset only on a real page change, so re-running initialisation
        // keeps the reader's place.
        if (selected != this.page) {
            this.scroll = 0;
            this.lineCount = 0;
            this.dragging = false;
        }
        this.page = selected;
        for (Object entry : this.field_146292_n) {
            GuiButton button = (GuiButton) entry;
            // Disables the current page's button, Previous on the first page and Next on the last.
            // UNIT and CLOSE never match a page index, so they stay enabled.
            button.field_146124_l = button.field_146127_k != this.page
                    && (button.field_146127_k != PREVIOUS || this.page > 0)
                    && (button.field_146127_k != NEXT || this.page < PAGES.length - 1);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_();
        func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0xD9080D13);
        func_73734_a(0, this.field_146295_m / 2, this.field_146294_l, this.field_146295_m, 0xC60B1118);
        // Drop shadow offset by 3 design units behind the card.
        fill(3, 3, WIDTH + 3, HEIGHT + 3, 0xA0000000);
        card(0, 0, WIDTH, HEIGHT, SURFACE, CYAN);

        fill(1, 1, SIDEBAR, HEIGHT - 1, 0xF00D151D);
        fill(SIDEBAR, 1, SIDEBAR + 1, HEIGHT - 1, BORDER);
        text(I18n.func_135052_a(GUIDE + "title"), 18, 14, TEXT);
        text(I18n.func_135052_a(GUIDE + "navigation"), 18, 31, MUTED);

        card(CONTENT, 14, CONTENT_WIDTH, 52, RAISED, BLUE);
        fill(CONTENT, 14, CONTENT + 3, 66, BLUE);
        text(title(this.page), CONTENT + 16, 26, TEXT);
        String number = I18n.func_135052_a(GUIDE + "page_number",
                this.page + 1, PAGES.length);
        // Drawn in raw screen pixels so the measured text width can be subtracted from the mapped
        // right edge, which right-aligns the number.
        this.field_146289_q.func_78276_b(number,
                x(CONTENT + CONTENT_WIDTH - 16) - this.field_146289_q.func_78256_a(number), y(27), MUTED);
        text(I18n.func_135052_a(GUIDE + "scroll_hint"), CONTENT + 16, 46, MUTED);

        this.drawBody();
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private void drawBody() {
        // The wrap width is in screen pixels because the font draws unscaled: (520 - 32) * scale.
        List<String> lines = this.field_146289_q.func_78271_c(
                I18n.func_135052_a(GUIDE + "page." + PAGES[this.page] + ".body"),
                Math.max(1, Math.round((CONTENT_WIDTH - 32) * this.scale)));
        boolean suffixTable = PAGES[this.page] == 8;
        // The suffix table adds 91 rows: one header and one for each i from 11 to 100.
        this.lineCount = lines.size() + (suffixTable ? 91 : 0);
        // Re-clamps scroll whenever lineCount changes, for example after a resize shortens the
        // wrapped text.
        this.scrollTo(this.scroll);

        card(CONTENT, TOP - 6, CONTENT_WIDTH, BOTTOM - TOP + 10, 0xE60B1218, BORDER);
        ScaledResolution resolution = new ScaledResolution(this.field_146297_k,
                this.field_146297_k.field_71443_c, this.field_146297_k.field_71440_d);
        // glScissor takes framebuffer pixels, so GUI coordinates are multiplied by the
        // ScaledResolution factor.
        int scale = resolution.func_78325_e();
        int clipLeft = x(CONTENT + 1) * scale;
        int clipRight = x(CONTENT + CONTENT_WIDTH - 1) * scale;
        int clipTop = y(TOP - 5) * scale;
        int clipBottom = y(BOTTOM + 3) * scale;
        // Clip the body to the content panel; scissor coordinates start at the bottom of the window.
        GL11.glPushAttrib(GL11.GL_SCISSOR_BIT);
        try {
            GL11.glScissor(clipLeft, this.field_146297_k.field_71440_d - clipBottom,
                    Math.max(0, clipRight - clipLeft), Math.max(0, clipBottom - clipTop));
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            // Rows advance even when skipped, so each row's position matches its share of
            // lineCount and maxScroll().
            int row = TOP - this.scroll;
            for (String line : lines) {
                if (this.rowVisible(row)) {
                    this.text(line, CONTENT + 16, row, TEXT);
                }
                row += this.lineHeight;
            }
            if (suffixTable) {
                this.drawSuffixTable(row);
            }
        } finally {
            // Popping GL_SCISSOR_BIT restores both the scissor box and the enable flag, so the
            // scrollbar and buttons drawn afterwards are not clipped.
            GL11.glPopAttrib();
        }

        // The scrollbar is drawn only when content overflows. It sits outside the clip, 512 to 518
        // units into the panel.
        if (this.maxScroll() > 0) {
            int barY = this.scrollbarTop();
            fill(CONTENT + 512, barY, CONTENT + 518, barY + this.scrollbarHeight(), CYAN);
        }
    }

    /**
     * Draws a header row, then one row per i from 11 to 100 showing DysonNumberDisplay.suffix(i)
     * and the exponent 3i. For example, i = 11 gives 10^33.
     */
    private void drawSuffixTable(int row) {
        String prefix = GUIDE + "suffix_table.";
        if (this.rowVisible(row)) {
            fill(CONTENT + 8, row - 1, CONTENT + CONTENT_WIDTH - 12, row + this.lineHeight - 1, 0xD0223542);
            this.text(I18n.func_135052_a(prefix + "suffix"), CONTENT + 16, row, CYAN);
            this.text(I18n.func_135052_a(prefix + "exponent"), CONTENT + 150, row, CYAN);
            this.text(I18n.func_135052_a(prefix + "example"), CONTENT + 270, row, CYAN);
        }
        row += this.lineHeight;
        for (int i = 11; i <= 100; i++, row += this.lineHeight) {
            if (!this.rowVisible(row)) continue;
            // Shades odd rows to form stripes.
            if ((i & 1) == 1) {
                fill(CONTENT + 8, row - 1, CONTENT + CONTENT_WIDTH - 12,
                        row + this.lineHeight - 1, 0x50283846);
            }
            String suffix = DysonNumberDisplay.suffix(i);
            String exponent = Integer.toString(i * 3);
            this.text(suffix, CONTENT + 16, row, TEXT);
            this.text("10^" + exponent, CONTENT + 150, row, TEXT);
            this.text(I18n.func_135052_a(prefix + "value", "1" + suffix, exponent),
                    CONTENT + 270, row, TEXT);
        }
    }

    /**
     * A row counts as visible if its bottom edge (at least the font height) reaches the clip top
     * and its top is above the clip bottom. This skips rows the scissor would hide anyway.
     */
    private boolean rowVisible(int row) {
        return this.y(row) + Math.max(this.field_146289_q.field_78288_b,
                this.y(row + this.lineHeight) - this.y(row)) >= this.y(TOP - 5)
                && this.y(row) < this.y(BOTTOM + 3);
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // Converts the raw mouse x from display pixels to GUI coordinates. The wheel only scrolls
        // when the pointer is over the content panel, not the sidebar.
        if (wheel != 0 && Mouse.getEventX()
                * this.field_146294_l / this.field_146297_k.field_71443_c >= this.x(CONTENT)) {
            this.scrollByWheel(wheel);
        }
    }

    private void scrollByWheel(int wheel) {
        // Only the wheel's sign matters, and each notch moves two lines. A positive value moves
        // toward the top.
        this.scrollTo(this.scroll - Integer.signum(wheel) * this.lineHeight * 2);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Catches left clicks in the strip 510 to 520 units into the panel, between TOP and
        // BOTTOM, only when there is something to scroll.
        if (button == 0 && this.maxScroll() > 0 && mouseX >= this.x(CONTENT + 510)
                && mouseX < this.x(CONTENT + 520) && mouseY >= this.y(TOP)
                && mouseY < this.y(BOTTOM)) {
            int handleTop = this.scrollbarTop();
            if (mouseX >= this.x(CONTENT + 512) && mouseY >= this.y(handleTop)
                    && mouseY < this.y(handleTop + this.scrollbarHeight())) {
                this.dragging = true;
                this.dragY = mouseY;
                this.dragScroll = this.scroll;
            } else {
                // Otherwise jumps so the handle is centred on the click. For example, with
                // maxScroll 600, travel 200, handle height 104 and a click at design y 234, scroll
                // = (234 - 82 - 52) * 600 / 200 = 300.
                double localY = (mouseY - this.top) / this.scale;
                this.scrollTo((int) Math.round((localY - TOP - this.scrollbarHeight() / 2.0)
                        * this.maxScroll() / this.scrollbarTravel()));
            }
            // Returning here stops the click from also reaching the buttons.
            return;
        }
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146273_a(int x, int y, int button, long duration) {
        // Turns mouse movement in screen pixels into design units, then into scroll at the ratio
        // maxScroll/travel. The travel check avoids dividing by zero.
        if (this.dragging && button == 0 && this.scrollbarTravel() > 0) {
            this.scrollTo(this.dragScroll + (int) Math.round((double) (y - this.dragY)
                    / this.scale * this.maxScroll() / this.scrollbarTravel()));
        }
    }

    @Override
    protected void func_146286_b(int x, int y, int button) {
        if (button == 0) {
            this.dragging = false;
        }
        super.func_146286_b(x, y, button);
    }

    @Override
    protected void func_73869_a(char character, int key) {
        if (key == Keyboard.KEY_LEFT) {
            this.select(this.page - 1);
        } else if (key == Keyboard.KEY_RIGHT) {
            this.select(this.page + 1);
        } else {
            super.func_73869_a(character, key);
        }
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while the guide is open.
        return false;
    }

    private int visibleLines() {
        // Whole lines that fit in the 304-unit body, at least 1.
        return Math.max(1, (BOTTOM - TOP) / this.lineHeight);
    }

    private int maxScroll() {
        // Scroll range in design units. For example, with lineHeight 12, 25 visible lines and
        // lineCount 40, this is 15 * 12 = 180.
        return Math.max(0, this.lineCount - this.visibleLines()) * this.lineHeight;
    }

    private int scrollbarHeight() {
        // The handle height is proportional to visible/total lines, with a minimum of 12. In the
        // example above it is 304 * 25 / 40 = 190, leaving a travel of 114.
        return Math.max(12, (BOTTOM - TOP) * this.visibleLines() / Math.max(1, this.lineCount));
    }

    private int scrollbarTravel() {
        return BOTTOM - TOP - this.scrollbarHeight();
    }

    private int scrollbarTop() {
        // Moves the handle linearly from TOP at scroll 0 to TOP + travel at maxScroll().
        return TOP + this.scrollbarTravel() * this.scroll / Math.max(1, this.maxScroll());
    }

    private void scrollTo(int value) {
        this.scroll = Math.max(0, Math.min(this.maxScroll(), value));
    }

    private static String title(int index) {
        return I18n.func_135052_a(GUIDE + "page." + PAGES[index] + ".title");
    }

    private int x(int value) {
        return this.left + Math.round(value * this.scale);
    }

    private int y(int value) {
        return this.top + Math.round(value * this.scale);
    }

    private void text(String value, int x, int y, int color) {
        this.field_146289_q.func_78276_b(value, this.x(x), this.y(y), color);
    }

    private void fill(int startX, int startY, int endX, int endY, int color) {
        func_73734_a(this.x(startX), this.y(startY), this.x(endX), this.y(endY), color);
    }

    /**
     * Border thickness follows the scale but is never under 1 px.
     */
    private void card(int x, int y, int width, int height, int color, int border) {
        func_73734_a(this.x(x), this.y(y), this.x(x + width), this.y(y + height), color);
        outline(this.x(x), this.y(y), this.x(x + width), this.y(y + height),
                Math.max(1, Math.round(this.scale)), border);
    }

    /**
     * Draws four strips inside the rectangle. The side strips leave out the corners already
     * covered by the top and bottom strips.
     */
    private static void outline(int left, int top, int right, int bottom, int weight, int color) {
        func_73734_a(left, top, right, top + weight, color);
        func_73734_a(left, bottom - weight, right, bottom, color);
        func_73734_a(left, top + weight, left + weight, bottom - weight, color);
        func_73734_a(right - weight, top + weight, right, bottom - weight, color);
    }

    /**
     * Also used by DysonSettingsScreen for its buttons.
     */
    static final class GuideButton extends GuiButton {
        private final int accent;

        GuideButton(int id, int x, int y, int width, int height, String label, int accent) {
            super(id, x, y, width, height, label);
            this.accent = accent;
        }

        @Override
        public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
            if (!this.field_146125_m) return;
            // Only enabled buttons show a hover state.
            boolean hovered = this.field_146124_l && this.func_146116_c(mc, mouseX, mouseY);
            int right = this.field_146128_h + this.field_146120_f;
            int bottom = this.field_146129_i + this.field_146121_g;
            func_73734_a(this.field_146128_h, this.field_146129_i, right, bottom,
                    !this.field_146124_l ? 0xFF202A32 : hovered ? SELECTED : RAISED);
            outline(this.field_146128_h, this.field_146129_i, right, bottom, 1,
                    hovered ? this.accent : BORDER);
            if (hovered) {
                func_73734_a(this.field_146128_h, this.field_146129_i,
                        this.field_146128_h + Math.min(3, this.field_146120_f), bottom, this.accent);
            }
            // Keeps 6 px of padding on each side for the label.
            int labelRoom = Math.max(1, this.field_146120_f - 12);
            String label = this.field_146126_j;
            int labelX;
            // A label that fits is centred. Otherwise it is cut to fit with an ellipsis and
            // left-aligned.
            if (mc.field_71466_p.func_78256_a(label) <= labelRoom) {
                labelX = this.field_146128_h
                        + (this.field_146120_f - mc.field_71466_p.func_78256_a(label)) / 2;
            } else {
                String ellipsis = "\u2026";
                int available = labelRoom - mc.field_71466_p.func_78256_a(ellipsis);
                // If even the ellipsis does not fit, no label is drawn.
                if (available < 0) return;
                label = mc.field_71466_p.func_78269_a(label, available) + ellipsis;
                labelX = this.field_146128_h + 6;
            }
            mc.field_71466_p.func_78276_b(label,
                    labelX, this.field_146129_i
                            + Math.max(0, (this.field_146121_g - mc.field_71466_p.field_78288_b) / 2),
                    this.field_146124_l ? TEXT : MUTED);
        }
    }
}
