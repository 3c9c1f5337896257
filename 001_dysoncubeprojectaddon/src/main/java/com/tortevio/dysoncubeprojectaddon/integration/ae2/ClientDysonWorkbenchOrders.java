/*
 * Shows a client-side screen that lists workbench orders one page at a time and lets the player
 * select an order and send resume, cancel or review actions for it. It does not talk to the server
 * directly: requests go through the container menu, and each tick the screen polls the menu for a
 * new page object or a non-empty action status. Sending an action marks the screen as waiting, and
 * the reply triggers a reload of the current page. Either wait gives up after 100 ticks with a
 * timeout status. Selection is kept by order id and looked up again in the current page, so
 * loading a page drops any selection that is not in it.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.storage.data.IAEItemStack;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.resources.I18n;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
final class ClientDysonWorkbenchOrders extends GuiScreen {

    /**
     * Colour used for every string drawn through text().
     */
    private static final int TEXT = 0x303030;

    private final ClientDysonAETerminalGui parent;
    private final DysonAETerminalContainer menu;
    private int panelWidth, panelHeight;
    private int left, top;
    /**
     * Layout values are offsets from left and top, computed in init from the font height.
     */
    private int navigation, rowHeight, visibleRows, detailBottom;
    /**
     * scroll is the index of the first visible row in the page; detailScroll is the first visible
     * wrapped line of the detail box.
     */
    private int scroll, detailScroll;
    /**
     * detailLines and detailTooltips are parallel lists: entry i holds a wrapped line and the full
     * logical line it came from.
     */
    private final List<String> detailLines = new ArrayList<>();
    private final List<String> detailTooltips = new ArrayList<>();
    private int ticks;
    private int actedAt;
    /**
     * Starts at -100 so the 10-tick settle check in updateButtons already passes before any
     * request is made.
     */
    private int requestedAt = -100;
    private DysonWorkbenchOrderPage page;
    /**
     * Last page object seen on the menu; new data is detected by comparing identity, not content.
     */
    private DysonWorkbenchOrderPage received;
    private UUID selection;
    /**
     * Order id armed by a first review click; a second click on the same order sends the review.
     */
    private UUID reviewConfirmation;
    private GuiButton previous, next, refresh, resume, cancel, review;
    private boolean awaitingAction;
    private boolean awaitingPage;
    /**
     * A short status key, turned into text by statusText; an empty key shows the selection prompt.
     */
    private String status = "";

    ClientDysonWorkbenchOrders(ClientDysonAETerminalGui parent, DysonAETerminalContainer menu) {
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    public void func_73866_w_() {
        // The panel is capped at 384 by 368 and keeps a 6-pixel margin on each side of smaller
        // screens.
        panelWidth = Math.min(384, field_146294_l - 12);
        panelHeight = Math.min(368, field_146295_m - 12);
        left = (field_146294_l - panelWidth) / 2;
        top = (field_146295_m - panelHeight) / 2;

        int fontHeight = field_146289_q.field_78288_b;
        navigation = Math.max(24, 14 + fontHeight);
        rowHeight = Math.max(24, fontHeight * 2 + 4);
        // Leaves room below the detail box for the status line and the two button rows at
        // panelHeight - 46 and panelHeight - 24.
        detailBottom = panelHeight - fontHeight - 54;
        int minDetails = Math.max(38, fontHeight * 3 + 8);
        // With a 9-pixel font: navigation 24, listTop 48, rowHeight 24, detailBottom 305 and
        // minDetails 38, so (305 - 48 - 6 - 38) / 24 = 8, which is clamped to 6 rows. Small
        // screens still get 1 row.
        visibleRows = Math.max(1, Math.min(6, (detailBottom - listTop() - 6 - minDetails) / rowHeight));

        int inner = panelWidth - 24;
        previous = button(1, 12, navigation, 24, "previous");
        next = button(2, 40, navigation, 24, "next");
        refresh = button(3, panelWidth - 94, navigation, 82, "refresh");
        int gap = 4;
        // With panelWidth 384 the inner width is 360, so each action button is (360 - 8) / 3 = 117
        // wide and review takes the remainder, 118.
        int actionWidth = (inner - gap * 2) / 3;
        resume = button(4, 12, panelHeight - 46, actionWidth, "resume");
        cancel = button(5, 12 + actionWidth + gap, panelHeight - 46, actionWidth, "cancel");
        review = button(6, 12 + (actionWidth + gap) * 2, panelHeight - 46,
            inner - gap * 2 - actionWidth * 2, "review");
        // The back button is not kept in a field; it is handled by its id 7.
        button(7, 12, panelHeight - 24, inner, "back");

        // Init runs again on every resize. This guard asks for page 0 only when nothing is loaded
        // and no request or action is in flight.
        if (page == null && !awaitingPage && !awaitingAction) request(0);
        updateDetails();
        updateButtons();
    }

    @Override
    public void func_73876_c() {
        // When there is no player, or the player's open container is no longer this menu, the
        // screen closes itself.
        if (field_146297_k.field_71439_g == null || field_146297_k.field_71439_g.field_71070_bA != menu) {
            field_146297_k.func_147108_a(null);
            return;
        }
        ticks++;
        // A non-empty status on the menu is the reply to the pending action. It is kept as the
        // status key, and the same page is requested again so the rows show the new states.
        if (awaitingAction && !menu.workbenchStatus().isEmpty()) {
            status = menu.workbenchStatus();
            awaitingAction = false;
            request(page == null ? 0 : page.page);
        } else if (awaitingAction && ticks - actedAt >= 100) {
            awaitingAction = false;
            status = "timeout";
        }
        DysonWorkbenchOrderPage latest = menu.workbenchPage();
        // request() stored the menu's old page in received, so only a newly delivered page object
        // passes this check.
        if (latest != null && latest != received) {
            received = latest;
            page = latest;
            awaitingPage = false;
            clearSelection();
            scroll = 0;
        } else if (awaitingPage && ticks - requestedAt >= 100) {
            awaitingPage = false;
            status = "timeout";
        }
        // Button states are refreshed every tick so the 10-tick settle after a request and any
        // timeouts show up without a click.
        updateButtons();
    }

    /**
     * Clears the shown page, scroll and selection, then sends the request. The page already on the
     * menu is stored first, so a stale page is not taken for the reply.
     */
    private void request(int requested) {
        awaitingPage = true;
        requestedAt = ticks;
        received = menu.workbenchPage();
        page = null;
        scroll = 0;
        clearSelection();
        menu.requestOrderPage(requested);
    }

    private void clearSelection() {
        selection = null;
        reviewConfirmation = null;
        updateDetails();
    }

    private void updateButtons() {
        // Idle also needs 10 ticks since the last request, which blocks rapid repeat clicks.
        boolean idle = !awaitingAction && !awaitingPage && ticks - requestedAt >= 10;
        previous.field_146124_l = idle && page != null && page.page > 0;
        // Pages are zero-based: on page 2 of 3 pages, 2 + 1 < 3 is false, so next is disabled.
        next.field_146124_l = idle && page != null && page.page + 1 < page.pages;
        refresh.field_146124_l = idle;
        DysonWorkbenchOrderPage.Row row = selected();
        // Resume is offered for pending states except NEEDS_REVIEW, which has its own button.
        resume.field_146124_l = idle && row != null && row.state.pending()
            && row.state != DysonWorkbenchOrders.State.NEEDS_REVIEW;
        // Depends on resume being enabled, which already ensures row is non-null, and then allows
        // only PREPARED or EXTRACTING orders.
        cancel.field_146124_l = resume.field_146124_l
            && (row.state == DysonWorkbenchOrders.State.PREPARED
            || row.state == DysonWorkbenchOrders.State.EXTRACTING);
        review.field_146124_l = idle && row != null
            && row.state == DysonWorkbenchOrders.State.NEEDS_REVIEW;
        resume.field_146126_j = label(row != null
            && row.state == DysonWorkbenchOrders.State.REFUND_PENDING
            ? "resume_refund" : "resume");
        review.field_146126_j = label(reviewConfirmation != null
            ? "review_confirm" : "review");
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored. This also keeps page non-null for cases 1 and 2, because
        // previous and next are only enabled when a page is shown.
        if (!button.field_146124_l) return;
        switch (button.field_146127_k) {
            case 1: status = ""; request(page.page - 1); break;
            case 2: status = ""; request(page.page + 1); break;
            case 3: status = ""; request(page == null ? 0 : page.page); break;
            case 4:
            case 5:
            case 6:
                DysonWorkbenchOrderPage.Row row = selected();
                if (row != null) {
                    // Review needs a second click on the same order before it is sent.
                    if (button != review || row.id.equals(reviewConfirmation)) {
                        // The action is sent as one character: 'v' for review, 'c' for cancel and
                        // 'r' for resume.
                        menu.requestOrderAction(row.id,
                            button == review ? 'v' : button == cancel ? 'c' : 'r');
                        awaitingAction = true;
                        actedAt = ticks;
                        status = "";
                        // Clearing the selection also drops an armed review confirmation.
                        clearSelection();
                        updateButtons();
                    } else {
                        reviewConfirmation = row.id;
                        status = "review_help";
                        updateDetails();
                        updateButtons();
                    }
                }
                break;
            case 7: field_146297_k.func_147108_a(parent); break;
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Escape returns to the parent terminal screen instead of closing. Other keys are ignored
        // because super is not called.
        if (keyCode == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Clicks on rows are ignored while a page or an action is awaited.
        if (button == 0 && !awaitingAction && !awaitingPage && inList(mouseX, mouseY)) {
            // Example: list top at 48, row height 24, a click 30 pixels below the list top and
            // scroll 2 give row 2 + 1 = 3.
            int index = scroll + (mouseY - top - listTop()) / rowHeight;
            DysonWorkbenchOrderPage.Row row = rowAt(index);
            if (row != null) {
                reviewConfirmation = null;
                selection = row.id;
                status = "";
                updateDetails();
                updateButtons();
            }
        }
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        // Only the direction of the wheel is used, so each event moves one row or line.
        int wheel = Integer.signum(Mouse.getEventDWheel());
        // Converts raw mouse coordinates to scaled screen coordinates. The y axis is flipped
        // because the raw value counts up from the bottom.
        int screenX = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int screenY = field_146295_m - Mouse.getEventY() * field_146295_m
            / field_146297_k.field_71440_d - 1;
        if (wheel != 0 && inDetails(screenX, screenY)) {
            // Wheel up (positive) scrolls back. The upper bound is line count minus visible rows:
            // 12 lines and 5 rows allow up to 7. If fewer lines than rows, min goes negative and
            // max pins it at 0.
            detailScroll = Math.max(0, Math.min(detailScroll - wheel,
                detailLines.size() - detailRows()));
        } else if (wheel != 0 && page != null && inList(screenX, screenY)) {
            scroll = Math.max(0, Math.min(scroll - wheel, page.rows.size() - visibleRows));
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        // Four stacked fills form the bevelled panel border and background.
        func_73734_a(left, top, left + panelWidth, top + panelHeight, 0xFF413F54);
        func_73734_a(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 1, 0xFF878FA5);
        func_73734_a(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 3, 0xFFF2F2F2);
        func_73734_a(left + 2, top + 2, left + panelWidth - 2, top + panelHeight - 4, 0xFFCBCCD4);
        text(label("title"), 12, 8, panelWidth - 24);
        // Page numbers are shown one-based; a dash shows while nothing is loaded.
        String pageLabel = page == null ? "\u2014" : label("page", page.page + 1, page.pages, page.total);
        text(pageLabel, 71, navigation + 4, panelWidth - 171);

        if (page != null) {
            if (page.rows.isEmpty()) text(label("empty"), 15, listTop() + 5, panelWidth - 30);
            for (int visible = 0; visible < visibleRows && visible + scroll < page.rows.size(); visible++)
                renderRow(page.rows.get(visible + scroll), visible, mouseX, mouseY);
            drawScrollbar(listTop(), visibleRows * rowHeight, scroll, visibleRows, page.rows.size());
        }
        // The detail box is drawn only when the layout leaves it a positive height.
        if (detailTop() < detailBottom) {
            func_73734_a(left + 11, top + detailTop() - 1, left + panelWidth - 11,
                top + detailBottom + 1, 0xFF777777);
            func_73734_a(left + 12, top + detailTop(), left + panelWidth - 12,
                top + detailBottom, 0xFFE7E7E7);
            for (int row = 0; row < detailRows() && detailScroll + row < detailLines.size(); row++)
                text(detailLines.get(detailScroll + row), 15,
                    detailTop() + 3 + row * lineStep(), panelWidth - 36);
            drawScrollbar(detailTop() + 2, detailBottom - detailTop() - 4, detailScroll,
                detailRows(), detailLines.size());
        }
        String statusLine = statusText();
        text(statusLine, 12, detailBottom + 4, panelWidth - 24);
        // Buttons are drawn after the panel so they sit on top, and tooltips are drawn after the
        // buttons. Only the first matching area in this chain gets a tooltip.
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (over(cancel, mouseX, mouseY)) {
            tooltip(Collections.singletonList(label("cancel_help")), mouseX, mouseY);
        } else if (over(review, mouseX, mouseY)) {
            tooltip(Collections.singletonList(label("review_help")), mouseX, mouseY);
        } else if (inDetails(mouseX, mouseY) && selected() != null) {
            // Math.max stops the 3-pixel top padding from giving a negative line near the box's
            // top edge.
            int line = Math.max(0, (mouseY - top - detailTop() - 3) / lineStep());
            int index = detailScroll + line;
            // A hovered wrapped line shows its whole logical line, taken from the parallel tooltip
            // list.
            if (line < detailRows() && index < detailTooltips.size())
                tooltip(Collections.singletonList(detailTooltips.get(index)), mouseX, mouseY);
        } else if (inList(mouseX, mouseY)) {
            DysonWorkbenchOrderPage.Row row = rowAt(scroll + (mouseY - top - listTop()) / rowHeight);
            if (row != null) tooltip(rowDetails(row), mouseX, mouseY);
        } else if (mouseX >= left + 12 && mouseX < left + panelWidth - 12
            && mouseY >= top + detailBottom + 4
            && mouseY < top + detailBottom + 4 + field_146289_q.field_78288_b) {
            tooltip(Collections.singletonList(statusLine), mouseX, mouseY);
        } else if (mouseX >= left + 71 && mouseX < left + panelWidth - 100
            && mouseY >= top + navigation && mouseY < top + navigation + 18) {
            tooltip(Collections.singletonList(pageLabel), mouseX, mouseY);
        }
    }

    private void renderRow(DysonWorkbenchOrderPage.Row row, int visible, int mouseX, int mouseY) {
        int y = listTop() + visible * rowHeight;
        int rowLeft = left + 12;
        int rowRight = left + panelWidth - 17;
        int rowBottom = top + y + rowHeight - 1;
        boolean hovered = mouseX >= rowLeft && mouseX < rowRight
            && mouseY >= top + y && mouseY < rowBottom;
        // The selected colour wins over the hover colour.
        int fill = row.id.equals(selection) ? 0xFFBED3E5
            : hovered ? 0xFFE5E5ED : 0xFFD6D6D6;
        func_73734_a(rowLeft, top + y, rowRight, rowBottom, 0xFF777777);
        func_73734_a(rowLeft + 1, top + y + 1, rowRight - 1, rowBottom - 1, fill);

        // When the output cannot be resolved to an item, the raw output string is shown instead of
        // a name and no icon is drawn.
        IAEItemStack resolved = DysonWorkbenchItem.resolve(row.output);
        if (resolved != null) {
            // Depth test and item lighting are turned on only around the icon draw, then turned
            // off again for the flat text that follows.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            RenderHelper.func_74520_c();
            field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(),
                resolved.getItemStack(), left + 15, top + y + (rowHeight - 17) / 2);
            RenderHelper.func_74518_a();
            GL11.glDisable(GL11.GL_DEPTH_TEST);
        }
        text(resolved == null ? row.output : resolved.getItemStack().func_82833_r(),
            36, y + 1, panelWidth - 57);
        text(stateText(row.state), 36, y + field_146289_q.field_78288_b + 3, panelWidth - 57);
    }

    /**
     * Builds the hover and detail text for a row: a state warning first where one applies, then
     * fixed fields, ending with the scroll hint.
     */
    private List<String> rowDetails(DysonWorkbenchOrderPage.Row row) {
        List<String> details = new ArrayList<>();
        if (row.state == DysonWorkbenchOrders.State.NEEDS_REVIEW) {
            details.add(label("review_warning"));
            // The armed line appears only for the order the first review click was made on.
            if (row.id.equals(reviewConfirmation)) details.add(label("review_armed"));
        } else if (row.state == DysonWorkbenchOrders.State.OUTPUT_PENDING) {
            details.add(label("delivery_warning"));
        } else if (row.state == DysonWorkbenchOrders.State.REFUND_PENDING) {
            details.add(label("refund_warning"));
        }
        IAEItemStack resolved = DysonWorkbenchItem.resolve(row.output);
        details.add(resolved == null ? row.output : resolved.getItemStack().func_82833_r());
        details.add(label("state", stateText(row.state)));
        details.add(label("amount", row.amount));
        details.add(label("remaining", row.remaining));
        details.add(label("output_kinds", row.outputKinds));
        details.add(label("refund_kinds", row.refundKinds));
        details.add(label("request_id", row.id));
        details.add(label("item_id", row.output));
        details.add(label("scroll_hint"));
        return details;
    }

    /**
     * Rebuilds the detail box from the current selection and resets its scroll. Wrapping uses
     * panelWidth - 36, the same width the render pass gives each line.
     */
    private void updateDetails() {
        detailScroll = 0;
        detailLines.clear();
        detailTooltips.clear();
        DysonWorkbenchOrderPage.Row row = selected();
        List<String> logical = row == null ? Collections.singletonList(label("select"))
            : rowDetails(row);
        for (String line : logical) for (Object wrapped : field_146289_q.func_78271_c(
            line, Math.max(1, panelWidth - 36))) {
            detailLines.add((String) wrapped);
            detailTooltips.add(line);
        }
    }

    private String statusText() {
        // Waiting states take precedence over the stored status. A few keys map to a differently
        // named label, and empty or unknown keys fall back to the selection prompt.
        if (awaitingAction) return label("sending");
        if (awaitingPage) return label("loading");
        if ("review_help".equals(status)) return label("review_armed");
        if ("review_status".equals(status)) return label("needs_review");
        if ("no_pending".equals(status)) return label("empty");
        switch (status) {
            case "committed":
            case "pending":
            case "refund_pending":
            case "refunded":
            case "review_resolved":
            case "stale_order":
            case "network":
            case "power":
            case "units":
            case "busy":
            case "timeout":
            case "invalid":
                return label(status);
            default: return label("select");
        }
    }

    private void tooltip(List<String> lines, int mouseX, int mouseY) {
        List<String> wrapped = new ArrayList<>();
        // Tooltip lines are wrapped to the screen width minus 24 so long ids stay on screen.
        for (String line : lines) for (Object segment : field_146289_q.func_78271_c(
            line, Math.max(1, field_146294_l - 24))) wrapped.add((String) segment);
        drawHoveringText(wrapped, mouseX, mouseY, field_146289_q);
    }

    private void drawScrollbar(int relativeTop, int height, int current, int visible, int total) {
        // Nothing is drawn when all items fit. This return also keeps total - visible above zero
        // for the division below.
        if (total <= visible || visible <= 0 || height <= 0) return;
        int x = left + panelWidth - 15;
        // Example: height 144, 6 visible of 10 gives thumb 86 and travel 58; at scroll 4 the thumb
        // sits 58 * 4 / 4 = 58 down, at the bottom.
        int thumb = Math.min(height, Math.max(5, height * visible / total));
        int travel = height - thumb;
        int position = top + relativeTop + travel * current / (total - visible);
        func_73734_a(x, top + relativeTop, x + 3, top + relativeTop + height, 0xFFBBBBBB);
        func_73734_a(x, position, x + 3, position + thumb, 0xFF555555);
    }

    private boolean inDetails(int mouseX, int mouseY) {
        return mouseX >= left + 12 && mouseX < left + panelWidth - 12
            && mouseY >= top + detailTop() && mouseY < top + detailBottom;
    }

    /**
     * Uses a fixed height of 18, matching the height button() gives every button.
     */
    private static boolean over(GuiButton button, int mouseX, int mouseY) {
        return mouseX >= button.field_146128_h
            && mouseX < button.field_146128_h + button.func_146117_b()
            && mouseY >= button.field_146129_i
            && mouseY < button.field_146129_i + 18;
    }

    private boolean inList(int mouseX, int mouseY) {
        return mouseX >= left + 12 && mouseX < left + panelWidth - 12
            && mouseY >= top + listTop()
            && mouseY < top + listTop() + visibleRows * rowHeight;
    }

    /**
     * The list starts 24 pixels below the navigation row, and the details start 6 below the list.
     */
    private int listTop() { return navigation + 24; }
    private int detailTop() { return listTop() + visibleRows * rowHeight + 6; }
    private int lineStep() { return field_146289_q.field_78288_b + 2; }
    /**
     * Subtracts 6 pixels of padding, 3 of which are the top inset used when drawing the lines.
     */
    private int detailRows() {
        return Math.max(0, (detailBottom - detailTop() - 6) / lineStep());
    }

    /**
     * Returns null for any index outside the current page, including when no page is loaded.
     */
    private DysonWorkbenchOrderPage.Row rowAt(int index) {
        return page == null || index < 0 || index >= page.rows.size()
            ? null : page.rows.get(index);
    }

    /**
     * Looks the selected id up in the current page, so a row missing after a reload yields null.
     */
    private DysonWorkbenchOrderPage.Row selected() {
        if (page == null || selection == null) return null;
        for (DysonWorkbenchOrderPage.Row row : page.rows) if (selection.equals(row.id)) return row;
        return null;
    }

    /**
     * Positions are absolute on screen, taken from the current left and top, so buttons must be
     * created after those are set in init.
     */
    private GuiButton button(int id, int xOffset, int yOffset, int width, String name) {
        GuiButton button = new ClientDysonWorkbenchButton(id,
            left + xOffset, top + yOffset, width, 18, label(name), false);
        field_146292_n.add(button);
        return button;
    }

    /**
     * Cuts the string to the given width. Math.max keeps that width positive on very narrow
     * panels.
     */
    private void text(String value, int xOffset, int yOffset, int width) {
        field_146289_q.func_78276_b(
            field_146289_q.func_78269_a(value, Math.max(1, width)),
            left + xOffset, top + yOffset, TEXT);
    }

    private static String stateText(DysonWorkbenchOrders.State state) {
        // For example, NEEDS_REVIEW becomes the key suffix state.needs_review.
        return label("state." + state.name().toLowerCase(Locale.ROOT));
    }

    private static String label(String key, Object... arguments) {
        return I18n.func_135052_a("gui.dysoncubeproject.ae2.batch.orders." + key,
            arguments);
    }

    /**
     * Keeps the game running while this screen is open.
     */
    @Override public boolean func_73868_f() { return false; }
}
