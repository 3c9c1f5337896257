/*
 * Client-only screen that shows a paged list of crafting CPU orders taken from the terminal
 * container, lets the player select one, and sends pause, resume or cancel actions for it. Pages
 * arrive asynchronously: request() marks the screen pending and asks the container, and the
 * per-tick update takes the container's cpuOrdersPage() as the answer once it returns a different
 * object, or gives up after 100 ticks. The selected row drives a wrapped detail panel. Layout
 * fields are computed in the init method and must be set before drawing or hit testing uses them.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

@SideOnly(Side.CLIENT)
final class ClientDysonCpuOrders extends GuiScreen {

    private final ClientDysonAETerminalGui parent;
    private final DysonAETerminalContainer menu;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Local y of the navigation button row, also the base for listTop().
     */
    private int navigation;
    private int rowHeight;
    private int visibleRows;
    /**
     * Local y where the detail panel ends; the status line and the bottom buttons sit below it.
     */
    private int detailBottom;
    private int scroll;
    /**
     * First visible index into detailLines; reset to 0 whenever the details are rebuilt.
     */
    private int detailScroll;
    private int ticks;
    /**
     * Tick count at the last request or action, used both for the 100-tick timeout and for a
     * 10-tick cooldown before buttons re-enable.
     */
    private int requestedAt;
    /**
     * detailLines and detailTooltips are index-aligned: entry i of detailTooltips is the unwrapped
     * source line that produced wrapped line i.
     */
    private final List<String> detailLines = new ArrayList<String>();
    private final List<String> detailTooltips = new ArrayList<String>();
    private DysonCpuOrderPage page;
    private DysonCpuOrderPage.Row selected;
    /**
     * True while waiting for a page after a request or an action; it blocks row selection,
     * tooltips and every button.
     */
    private boolean pending;
    private boolean sendingAction;
    /**
     * Language key suffix shown in the status line whenever nothing is pending.
     */
    private String status = "select";
    private GuiButton previous;
    private GuiButton next;
    private GuiButton refresh;
    private GuiButton pause;
    private GuiButton cancel;

    ClientDysonCpuOrders(ClientDysonAETerminalGui parent, DysonAETerminalContainer menu) {
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    public void func_73866_w_() {
        // The panel is capped at 384 by 368 and otherwise keeps a 6-pixel margin on each side; for
        // a 320-wide screen panelWidth is 308 and left is 6.
        panelWidth = Math.min(384, this.field_146294_l - 12);
        panelHeight = Math.min(368, this.field_146295_m - 12);
        left = (this.field_146294_l - panelWidth) / 2;
        top = (this.field_146295_m - panelHeight) / 2;
        int fontHeight = field_146289_q.field_78288_b;
        navigation = Math.max(24, 14 + fontHeight);
        // Room for two text lines plus padding; with a 9-pixel font this is max(24, 22) = 24.
        rowHeight = Math.max(24, fontHeight * 2 + 4);
        detailBottom = panelHeight - fontHeight - 54;
        // Fits 1 to 6 rows between the list top and detailBottom while leaving a minimum detail
        // panel. With a 9-pixel font and panelHeight 368: detailBottom = 305, listTop = 48, space
        // = 305 - 48 - 6 - 38 = 213, 213 / 24 = 8, capped to 6.
        visibleRows = Math.max(
                1,
                Math.min(
                        6,
                        (detailBottom
                                        - listTop()
                                        - 6
                                        - Math.max(38, fontHeight * 3 + 8))
                                / rowHeight));
        // Inner width with 12-pixel margins; pause and cancel split it with a 4-pixel gap.
        int content = panelWidth - 24;
        int half = (content - 4) / 2;

        // Button ids match the cases in the click handler; button() also registers each one, so
        // the back button needs no field.
        previous = button(1, 12, navigation, 24, "previous");
        next = button(2, 40, navigation, 24, "next");
        refresh = button(3, panelWidth - 94, navigation, 82, "refresh");
        pause = button(4, 12, panelHeight - 46, half, "pause");
        cancel = button(5, 16 + half, panelHeight - 46, content - half - 4, "cancel");
        button(6, 12, panelHeight - 24, content, "back");

        // Init runs again on resize, so only the first run fetches. Storing the container's
        // current page first means the tick check will not mistake an already cached page for the
        // answer to this request.
        if (page == null && !pending) {
            page = menu.cpuOrdersPage();
            request(0);
        }
        // Rebuilt here because the wrap width depends on panelWidth.
        updateDetails();
        updateButtons();
    }

    @Override
    public void func_73876_c() {
        // Leaves the GUI entirely when there is no player or the player's open container is no
        // longer this menu.
        if (field_146297_k.field_71439_g == null || field_146297_k.field_71439_g.field_71070_bA != menu) {
            field_146297_k.func_147108_a(null);
            return;
        }
        ticks++;
        DysonCpuOrderPage snapshot = menu.cpuOrdersPage();
        // Reference comparison: any new page object counts as the response, so selection and
        // scroll are reset and pending is cleared. An empty snapshot shows the network status
        // instead of the select prompt.
        if (snapshot != null && snapshot != page) {
            page = snapshot;
            selected = null;
            scroll = 0;
            pending = false;
            status = snapshot.snapshot.isEmpty() ? "network" : "select";
            sendingAction = false;
            updateDetails();
        }
        // No new page within 100 ticks of the request or action ends the wait with a timeout
        // status.
        if (pending && ticks - requestedAt >= 100) {
            pending = false;
            selected = null;
            status = "timeout";
            sendingAction = false;
            updateDetails();
        }
        // Runs every tick so the buttons re-enable once the 10-tick cooldown has passed.
        updateButtons();
    }

    /**
     * Clears the selection and details before asking the container; the answer is picked up in the
     * tick method.
     */
    private void request(int targetPage) {
        pending = true;
        sendingAction = false;
        selected = null;
        requestedAt = ticks;
        updateDetails();
        menu.requestCpuOrders(targetPage);
    }

    private void updateButtons() {
        // Idle needs no pending request and at least 10 ticks since the last one, which throttles
        // repeated clicks. With index 2 of 3 pages, next is disabled because 3 < 3 is false.
        boolean idle = !pending && ticks - requestedAt >= 10;
        previous.field_146124_l = idle && page != null && page.index > 0;
        next.field_146124_l = idle && page != null && page.index + 1 < page.pages;
        refresh.field_146124_l = idle;
        pause.field_146124_l = idle && selected != null;
        cancel.field_146124_l = pause.field_146124_l;
        pause.field_146126_j = label(selected != null && selected.paused ? "resume" : "pause");
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored, which also means page is non-null in cases 1 and 2, since
        // updateButtons enables them only with a page.
        if (!button.field_146124_l) return;
        switch (button.field_146127_k) {
            case 1 -> request(page.index - 1);
            case 2 -> request(page.index + 1);
            case 3 -> request(page == null ? 0 : page.index);
            case 4, 5 -> {
                if (selected != null && page != null) {
                    // Sends 'c' for cancel, otherwise 'r' if the order is paused or 'p' if it
                    // runs. Selection is kept until the next page replaces it.
                    menu.actOnCpuOrder(page, selected, button == cancel ? 'c' : selected.paused ? 'r' : 'p');
                    pending = true;
                    sendingAction = true;
                    requestedAt = ticks;
                }
            }
            case 6 -> field_146297_k.func_147108_a(parent);
        }
        updateButtons();
    }

    @Override
    protected void func_73869_a(char character, int key) {
        // super is not called, so escape returns to the parent terminal instead of closing the
        // whole GUI.
        if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        if (button == 0 && !pending && page != null && inList(mouseX, mouseY)) {
            // Row from the y offset: 30 pixels below the list top with rowHeight 24 gives 1, plus
            // scroll 2 gives index 3. Clicks below the last row clear the selection.
            int index = scroll + (mouseY - top - listTop()) / rowHeight;
            selected = index < page.rows.size() ? page.rows.get(index) : null;
            updateDetails();
            updateButtons();
        }
        // Still passed on so the buttons receive clicks.
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int direction = Integer.signum(Mouse.getEventDWheel());
        // Converts raw mouse coordinates to scaled GUI coordinates; LWJGL's y grows upward, so it
        // is flipped.
        int mouseX = Mouse.getEventX() * this.field_146294_l / field_146297_k.field_71443_c;
        int mouseY = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / field_146297_k.field_71440_d - 1;
        if (direction != 0 && inDetails(mouseX, mouseY)) {
            // Wheel up decreases the offset; the result is clamped to 0..size-visible, and max
            // keeps 0 when everything fits.
            detailScroll =
                    Math.max(0, Math.min(detailScroll - direction, detailLines.size() - detailRows()));
        } else if (direction != 0 && page != null && inList(mouseX, mouseY)) {
            scroll = Math.max(0, Math.min(scroll - direction, page.rows.size() - visibleRows));
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        // Layered rectangles draw the border and bevel of the panel.
        func_73734_a(left, top, left + panelWidth, top + panelHeight, 0xff413f54);
        func_73734_a(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 1, 0xff878fa5);
        func_73734_a(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 3, 0xfff2f2f2);
        func_73734_a(left + 2, top + 2, left + panelWidth - 2, top + panelHeight - 4, 0xffcbccd4);

        text(label("title"), 12, 8, panelWidth - 24);
        if (page != null) {
            // Page counter and empty message only when the snapshot has data; an empty snapshot
            // relies on the network status instead.
            if (!page.snapshot.isEmpty()) {
                text(
                        label("page", page.index + 1, page.pages, page.total),
                        71,
                        navigation + 4,
                        panelWidth - 171);
                if (page.rows.isEmpty()) {
                    text(label("empty"), 15, listTop() + 5, panelWidth - 30);
                }
            }
            // Draws at most visibleRows rows starting at scroll.
            for (int row = 0; row < visibleRows && row + scroll < page.rows.size(); row++) {
                DysonCpuOrderPage.Row order = page.rows.get(row + scroll);
                int y = listTop() + row * rowHeight;
                int rowLeft = left + 12;
                int rowRight = left + panelWidth - 17;
                boolean hovered =
                        mouseX >= rowLeft
                                && mouseX < rowRight
                                && mouseY >= top + y
                                && mouseY < top + y + rowHeight;
                func_73734_a(rowLeft, top + y, rowRight, top + y + rowHeight - 1, 0xff777777);
                func_73734_a(
                        rowLeft + 1,
                        top + y + 1,
                        rowRight - 1,
                        top + y + rowHeight - 2,
                        order == selected ? 0xffbed3e5 : hovered ? 0xffe5e5ed : 0xffd6d6d6);
                // Product name on the first text line, CPU, amount and state on the second.
                text(order.name, 16, y + 1, panelWidth - 37);
                text(
                        label(
                                "row",
                                order.cpu,
                                order.amount,
                                label(order.paused ? "suspended" : "running")),
                        16,
                        y + field_146289_q.field_78288_b + 3,
                        panelWidth - 37);
            }
        }

        // The detail panel is drawn only when there is room for it.
        if (detailBottom > detailTop()) {
            func_73734_a(left + 11, top + detailTop() - 1, left + panelWidth - 11, top + detailBottom + 1, 0xff777777);
            func_73734_a(left + 12, top + detailTop(), left + panelWidth - 12, top + detailBottom, 0xffe7e7e7);
            for (int line = 0; line < detailRows() && detailScroll + line < detailLines.size(); line++) {
                text(detailLines.get(detailScroll + line), 15, detailTop() + 3 + line * lineStep(), panelWidth - 36);
            }
            scrollbar(detailTop() + 2, detailBottom - detailTop() - 4, detailScroll, detailRows(), detailLines.size());
        }

        if (page != null) {
            scrollbar(listTop(), visibleRows * rowHeight, scroll, visibleRows, page.rows.size());
        }
        text(label(pending ? (sendingAction ? "sending" : "loading") : status), 12, detailBottom + 4, panelWidth - 24);

        // Buttons are drawn over the panel, and tooltips after them so they stay on top.
        super.func_73863_a(mouseX, mouseY, partialTicks);
        // Tooltip priority: the hovered list row, then the full source line under a detail line,
        // then help over the cancel area.
        if (!pending && inList(mouseX, mouseY) && page != null) {
            int index = scroll + (mouseY - top - listTop()) / rowHeight;
            if (index < page.rows.size()) {
                tooltip(rowDetails(page.rows.get(index)), mouseX, mouseY);
            }
        } else if (!pending && selected != null && inDetails(mouseX, mouseY)) {
            int line = Math.max(0, (mouseY - top - detailTop() - 3) / lineStep());
            if (line < detailRows() && detailScroll + line < detailTooltips.size()) {
                tooltip(Collections.singletonList(detailTooltips.get(detailScroll + line)), mouseX, mouseY);
            }
        } else if (mouseX >= cancel.field_146128_h
                && mouseX < left + panelWidth - 12
                && mouseY >= cancel.field_146129_i
                && mouseY < cancel.field_146129_i + 18) {
            tooltip(Collections.singletonList(label("cancel_help")), mouseX, mouseY);
        }
    }

    /**
     * Wraps each source line to the detail width; with no selection it shows the select and scope
     * prompts.
     */
    private void updateDetails() {
        detailScroll = 0;
        detailLines.clear();
        detailTooltips.clear();
        List<String> lines =
                selected == null
                        ? Arrays.asList(label("select"), label("scope"))
                        : rowDetails(selected);
        for (String source : lines) {
            for (Object wrapped : field_146289_q.func_78271_c(source, Math.max(1, panelWidth - 36))) {
                detailLines.add((String) wrapped);
                detailTooltips.add(source);
            }
        }
    }

    /**
     * Shared by the detail panel and the row tooltips, so both show the same fields.
     */
    private static List<String> rowDetails(DysonCpuOrderPage.Row row) {
        return Arrays.asList(
                label("product", row.name),
                label("cpu", row.cpu),
                label("amount", row.amount),
                label("state", label(row.paused ? "suspended" : "running")),
                label("cancellable"),
                label("request_id", row.id),
                label("scroll_hint"));
    }

    /**
     * Wraps to the screen width minus 24 so long lines stay on screen.
     */
    private void tooltip(List<String> lines, int mouseX, int mouseY) {
        List<String> wrapped = new ArrayList<String>();
        for (String line : lines) {
            for (Object part :
                    field_146289_q.func_78271_c(line, Math.max(1, this.field_146294_l - 24))) {
                wrapped.add((String) part);
            }
        }
        drawHoveringText(wrapped, mouseX, mouseY, field_146289_q);
    }

    private void scrollbar(int localY, int height, int scrollValue, int visible, int total) {
        // Hidden when everything fits, which also keeps total - visible above zero below. Height
        // 144, visible 6, total 20: thumb = max(5, 43) = 43, and at scroll 7 it sits (144 - 43) *
        // 7 / 14 = 50 pixels down.
        if (total <= visible || height <= 0) return;
        int x = left + panelWidth - 15;
        int barHeight = Math.min(height, Math.max(5, height * visible / total));
        int barY = top + localY + (height - barHeight) * scrollValue / (total - visible);
        func_73734_a(x, top + localY, x + 3, top + localY + height, 0xffbbbbbb);
        func_73734_a(x, barY, x + 3, barY + barHeight, 0xff555555);
    }

    private int listTop() {
        return navigation + 24;
    }

    private int detailTop() {
        // The detail panel starts 6 pixels below the last list row.
        return listTop() + visibleRows * rowHeight + 6;
    }

    private int lineStep() {
        return field_146289_q.field_78288_b + 2;
    }

    private int detailRows() {
        // Clamped so a cramped panel yields 0 rows, not a negative count.
        return Math.max(0, (detailBottom - detailTop() - 6) / lineStep());
    }

    private boolean inDetails(int mouseX, int mouseY) {
        return mouseX >= left + 12
                && mouseX < left + panelWidth - 12
                && mouseY >= top + detailTop()
                && mouseY < top + detailBottom;
    }

    private boolean inList(int mouseX, int mouseY) {
        return mouseX >= left + 12
                && mouseX < left + panelWidth - 12
                && mouseY >= top + listTop()
                && mouseY < top + listTop() + visibleRows * rowHeight;
    }

    private GuiButton button(int id, int x, int y, int width, String languageKey) {
        // Positions are relative to the panel; every button is 18 pixels tall.
        GuiButton result = new ClientDysonWorkbenchButton(id, left + x, top + y, width, 18, label(languageKey), false);
        this.field_146292_n.add(result);
        return result;
    }

    private void text(String value, int x, int y, int maxWidth) {
        // Text is trimmed to maxWidth and drawn at panel-relative coordinates.
        field_146289_q.func_78276_b(field_146289_q.func_78269_a(value, maxWidth), left + x, top + y, 0x303030);
    }

    static String label(String key, Object... args) {
        // Every key shares the cpu_orders prefix; args fill the translation's format placeholders.
        return I18n.func_135052_a("gui.dysoncubeproject.ae2.cpu_orders." + key, args);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
