/*
 * A client sub-screen of the AE2 terminal that shows paged cooking orders, lets the player pick
 * one row and sends resume or cancel for it. loadPage asks the menu for a page, at most once per
 * 10 ticks, and queues the request otherwise. Each tick, containerTick polls the menu's JSON and
 * action-status strings, decodes any change into the shared selection and times out waits after
 * 100 ticks. updateDetails and updateButtons rebuild the wrapped detail text and the widget states
 * from that selection, so they run after every state change. Leaving or removing the screen sends
 * one close call to the menu through stopPolling.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEItemKey;
import appeng.client.gui.AESubScreen;
import appeng.client.gui.style.BackgroundGenerator;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.CookingOrderPage;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Holds the paging, polling and scroll state for one opening of the order list, on top of the
 * parent terminal screen.
 */
final class CookingOrdersScreen extends AESubScreen<DysonAETerminalMenu, DysonAETerminalScreen> {
    private static final String STYLE_PATH = "/screens/dysoncubeproject_cooking_orders.json";
    private static final int TEXT = 0x303030;
    /**
     * Ticks to wait for a page or action reply before the wait is marked as a timeout.
     */
    private static final int RESPONSE_TIMEOUT = 100;

    /**
     * Holds the received page, the selected row id and whether a page or action reply is still
     * awaited; most enable and label decisions read it.
     */
    private final CookingOrdersSelection selection = new CookingOrdersSelection();
    private final List<OrderRowButton> rowButtons = new ArrayList<>();
    private CookingOrdersLayout layout;
    private Button previous;
    private Button next;
    private Button refresh;
    private Button resume;
    private Button cancel;
    /**
     * details, detailTooltips and detailLines are rebuilt together: detailTooltips has one entry
     * per wrapped line, naming the detail that line came from, so a hovered line index finds its
     * whole text.
     */
    private List<Component> details = List.of();
    private List<Component> detailTooltips = List.of();
    private List<FormattedCharSequence> detailLines = List.of();
    /**
     * Last JSON string seen from the menu; only a change from it counts as a new page reply.
     */
    private String lastJson = "";
    /**
     * Action status captured just before an action is sent; any later difference is taken as the
     * reply.
     */
    private String previousActionResult = "";
    private String actionMessage = "";
    private int requestedPage;
    private int listScroll;
    private int detailScroll;
    private int ticks;
    /**
     * Starts at -100 so the first request passes the 10-tick cooldown: at tick 0, 0 - (-100) = 100
     * >= 10.
     */
    private int lastRequestTick = -100;
    private int lastActionTick = -100;
    private int actionTick;
    /**
     * Page waiting for the request cooldown to pass, or -1 when nothing is queued.
     */
    private int queuedPage = -1;
    /**
     * init runs again when the screen is rebuilt, for example on resize; only the first run loads
     * page 0.
     */
    private boolean opened;
    /**
     * Makes sure the close call reaches the menu once, even though both returning and removal call
     * stopPolling.
     */
    private boolean closeSent;

    CookingOrdersScreen(DysonAETerminalScreen parent) {
        super(parent, STYLE_PATH);
    }

    @Override
    protected void init() {
        // The layout must set imageWidth and imageHeight before super.init, because the GUI left
        // and top positions are derived from them.
        layout = CookingOrdersLayout.fit(width, height, font.lineHeight);
        imageWidth = layout.width();
        imageHeight = layout.height();
        super.init();

        // Widgets keep a 12-pixel margin on each side, so they share the width imageWidth - 24.
        int left = getGuiLeft() + 12;
        int top = getGuiTop();
        int width = imageWidth - 24;
        int navigationTop = top + layout.navigationTop();
        previous = button(left, navigationTop, 24, "previous", "<",
                ignored -> loadPage(requestedPage - 1));
        next = button(left + 28, navigationTop, 24, "next", ">",
                ignored -> loadPage(requestedPage + 1));
        refresh = button(left + width - 82, navigationTop, 82, "refresh",
                "\u5237\u65b0\u8ba2\u5355", ignored -> loadPage(requestedPage));

        // init can run more than once, so old row buttons are dropped before new ones are made.
        // Each button keeps a fixed slot and reads its row through visibleRow, so scrolling never
        // rebuilds the buttons.
        rowButtons.clear();
        for (int row = 0; row < layout.visibleRows(); row++) {
            OrderRowButton button = new OrderRowButton(row, left,
                    top + layout.listTop() + row * layout.rowHeight(),
                    width - 5, layout.rowHeight() - 1);
            rowButtons.add(addRenderableWidget(button));
        }

        // Three action buttons with 4-pixel gaps; the back button takes any remainder. With width
        // 201, actionWidth is 193 / 3 = 64, resume starts at 0, cancel at 68, and back at 136 with
        // width 65.
        int actionWidth = (width - 8) / 3;
        resume = button(left, top + layout.actionsTop(), actionWidth, "resume",
                "\u7ee7\u7eed\u5904\u7406",
                ignored -> act(CookingOrdersSelection.Action.RESUME));
        cancel = button(left + actionWidth + 4, top + layout.actionsTop(),
                actionWidth, "cancel", "\u53d6\u6d88\u5e76\u9000\u56de\u6750\u6599",
                ignored -> act(CookingOrdersSelection.Action.CANCEL));
        button(left + (actionWidth + 4) * 2, top + layout.actionsTop(),
                width - (actionWidth + 4) * 2, "back", "\u8fd4\u56de\u7ec8\u7aef",
                ignored -> returnToParent());

        resume.setTooltip(Tooltip.create(text("resume_help",
                "只继续所选订单的处理、产物交付或原料退回，不会创建新订单。")));
        cancel.setTooltip(Tooltip.create(text("cancel_help",
                "仅 PREPARED 和 ACQUIRING 阶段允许取消；进入提交后不能退款。")));
        // A later init only re-wraps the detail text to the new width and keeps the page already
        // loaded.
        if (!opened) {
            opened = true;
            loadPage(0);
        } else {
            updateDetails();
        }
        updateButtons();
    }

    private Button button(int left, int top, int width, String key,
                          String fallback, Button.OnPress action) {
        return addRenderableWidget(new OrderButton(left, top, width, 18,
                text(key, fallback), action));
    }

    private void loadPage(int page) {
        loadPage(page, false);
    }

    /**
     * Negative pages and any request made while an action reply is pending are ignored. Both
     * scroll offsets reset because the row list is about to change.
     */
    private void loadPage(int page, boolean preserveActionMessage) {
        if (page < 0 || selection.awaitingAction()) {
            return;
        }
        requestedPage = page;
        selection.beginPageRequest();
        listScroll = 0;
        detailScroll = 0;
        if (!preserveActionMessage) {
            actionMessage = "";
        }
        // With no link, nothing is sent and nothing is queued; the selection is marked unavailable
        // and the status shows the network message.
        if (!menu.getLinkStatus().connected()) {
            queuedPage = -1;
            selection.unavailable();
            actionMessage = "network";
            updateDetails();
            updateButtons();
            return;
        }
        // Requests are throttled; a queued page is sent from containerTick once the cooldown passes.
        if (ticks - lastRequestTick < 10) {
            queuedPage = page;
            updateDetails();
            updateButtons();
            return;
        }
        sendPage(page);
    }

    private void sendPage(int page) {
        queuedPage = -1;
        // Snapshots the current JSON so the value already present is not taken for the reply; only
        // a later change is decoded.
        lastJson = menu.cookingOrdersJson;
        lastRequestTick = ticks;
        menu.requestCookingOrders(page);
        updateDetails();
        updateButtons();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        ticks++;
        // Replies are applied before the timeout checks below, so a reply that arrives on the last
        // allowed tick is not reported as a timeout.
        synchronizePage();
        String action = menu.cookingActionStatus;
        // An action reply is any change in the status string. The screen then reloads the same
        // page and keeps the reply as the status message.
        if (selection.awaitingAction() && !Objects.equals(previousActionResult, action)) {
            actionMessage = menu.getCookingActionStatus();
            selection.finishAction();
            loadPage(requestedPage, true);
        } else if (selection.awaitingAction() && ticks - actionTick >= RESPONSE_TIMEOUT) {
            selection.unavailable();
            actionMessage = "timeout";
            updateDetails();
        }
        // Losing the link while a page is shown or awaited clears it. This check is skipped while
        // an action reply is pending, so that wait ends only by a reply or the timeout.
        if (!menu.getLinkStatus().connected() && !selection.awaitingAction()
                && (selection.page() != null || selection.awaitingPage())) {
            queuedPage = -1;
            selection.unavailable();
            actionMessage = "network";
            updateDetails();
        }
        // The page timeout is checked only when no page is queued, because a queued page has not
        // been sent yet and lastRequestTick still holds the older request.
        if (selection.awaitingPage() && queuedPage < 0
                && ticks - lastRequestTick >= RESPONSE_TIMEOUT) {
            selection.unavailable();
            actionMessage = "timeout";
            updateDetails();
        }
        // A queued page goes out once the 10-tick cooldown has passed and the link is up. If the
        // link is still down, it stays queued.
        if (queuedPage >= 0 && ticks - lastRequestTick >= 10
                && menu.getLinkStatus().connected()) {
            sendPage(queuedPage);
        }
        updateButtons();
    }

    private void synchronizePage() {
        String json = menu.cookingOrdersJson;
        if (Objects.equals(lastJson, json)) {
            return;
        }
        lastJson = json;
        // selection.receive decides whether the decoded response is accepted. Only a "ready"
        // response sets requestedPage, so the shown page number follows the page the reply
        // reports.
        CookingOrderPage.Response response = CookingOrderPage.decode(json);
        if (response != null && selection.receive(response)) {
            if (response.status().equals("ready")) {
                requestedPage = response.page();
            }
            listScroll = 0;
            detailScroll = 0;
            // For a response that is not ready, its status string becomes the status key shown by
            // statusText.
            if (!response.status().equals("ready")) {
                actionMessage = response.status();
            }
            updateDetails();
        } else if (response == null && selection.awaitingPage()
                && json != null && !json.isBlank()) {
            selection.unavailable();
            actionMessage = "invalid";
            updateDetails();
        }
    }

    private void updateButtons() {
        // refresh is null until init has made the buttons, so calls before that do nothing.
        if (refresh == null) {
            return;
        }
        boolean linked = menu.getLinkStatus().connected();
        boolean idle = !selection.awaitingPage() && !selection.awaitingAction();
        CookingOrderPage.Response page = selection.page();
        boolean ready = page != null && page.status().equals("ready");
        refresh.active = linked && idle && ticks - lastRequestTick >= 10;
        previous.active = linked && idle && ready && requestedPage > 0;
        // page cannot be null here because ready is false for a null page. With 3 pages and
        // requestedPage 2, 3 < 3 fails and next is disabled.
        next.active = linked && idle && ready && requestedPage + 1 < page.pages();
        // Resume and cancel share the 10-tick action cooldown; selection.canAct adds the rules for
        // the selected row's stage and the link.
        boolean actionReady = ticks - lastActionTick >= 10;
        resume.active = actionReady && selection.canAct(
                CookingOrdersSelection.Action.RESUME, linked);
        cancel.active = actionReady && selection.canAct(
                CookingOrdersSelection.Action.CANCEL, linked);
        CookingOrderPage.Row selected = selection.selected();
        resume.setMessage(selected == null
                ? text("resume", "\u7ee7\u7eed\u5904\u7406")
                : resumeLabel(selected.state()));

        // Row buttons are clickable only when no reply is awaited and a ready page has a row for
        // that slot. Empty slots get an empty label.
        for (OrderRowButton button : rowButtons) {
            CookingOrderPage.Row row = visibleRow(button.slot);
            button.active = idle && ready && row != null;
            button.setMessage(row == null ? Component.empty() : rowLabel(row));
        }
    }

    private void select(int slot) {
        CookingOrderPage.Row row = visibleRow(slot);
        // selection.select may refuse the id; nothing changes then.
        if (row == null || !selection.select(row.id())) {
            return;
        }
        detailScroll = 0;
        updateDetails();
        updateButtons();
    }

    private void act(CookingOrdersSelection.Action action) {
        // A disconnected action clears the selection state and shows the network message instead
        // of sending.
        if (!menu.getLinkStatus().connected()) {
            selection.unavailable();
            actionMessage = "network";
            updateDetails();
            updateButtons();
            return;
        }
        // The action is dropped during the cooldown or when the selection refuses to begin it.
        if (ticks - lastActionTick < 10
                || !selection.beginAction(action, true)) {
            return;
        }
        CookingOrderPage.Response page = selection.page();
        CookingOrderPage.Row row = selection.selected();
        // beginAction has already marked an action as pending, so finishAction undoes that when
        // there is no page or row to act on.
        if (page == null || row == null) {
            selection.finishAction();
            return;
        }
        // The status is captured before sending so containerTick can spot the reply as a change.
        // actionTick starts the timeout and lastActionTick starts the cooldown.
        previousActionResult = menu.cookingActionStatus;
        actionMessage = "";
        actionTick = ticks;
        lastActionTick = ticks;
        String name = action == CookingOrdersSelection.Action.RESUME
                ? "resume" : "cancel";
        menu.sendCookingOrderAction(page.id(), row.id(), name);
        updateDetails();
        updateButtons();
    }

    private CookingOrderPage.Row visibleRow(int slot) {
        // The slot is offset by the list scroll; with listScroll 2, slot 1 shows row index 3.
        // Indexes outside the page give null.
        int index = listScroll + slot;
        CookingOrderPage.Response page = selection.page();
        return page != null && index >= 0 && index < page.rows().size()
                ? page.rows().get(index) : null;
    }

    private Component itemName(CookingOrderPage.Row row) {
        // Uses the item key's display name when there is one, and falls back to the raw item
        // string when the key is null or resolving it throws.
        try {
            AEItemKey key = row.key();
            return key == null
                    ? Component.literal(row.item())
                    : key.toStack().getHoverName();
        } catch (RuntimeException ignored) {
            return Component.literal(row.item());
        }
    }

    private Component rowLabel(CookingOrderPage.Row row) {
        return text("row",
                "%s  未交付：%s / %s  |  %s",
                itemName(row), row.remaining(), row.amount(),
                stageText(row.state()));
    }

    /**
     * Builds the full detail text for one row. States with a warning put it first, and other
     * states get no warning line.
     */
    private List<Component> rowDetails(CookingOrderPage.Row row) {
        List<Component> details = new ArrayList<>();
        if (row.state().equals("NEEDS_REVIEW")) {
            details.add(text("review_warning",
                    "此订单只提供核对说明；请保留订单与债务，不要丢弃或尝试清除。"));
        } else if (row.state().equals("COMMITTING")
                || row.state().equals("OUTPUT_PENDING")) {
            details.add(text("delivery_warning",
                    "订单已进入提交阶段；只能继续处理或交付，不能取消退款。"));
        } else if (row.state().equals("REFUNDING")) {
            details.add(text("refund_warning",
                    "原料退回尚未完成；继续操作只会处理所选订单的剩余退款。"));
        } else if (row.state().equals("PREPARED") || row.state().equals("ACQUIRING")) {
            details.add(text("cancel_warning", "当前阶段允许取消；取消仅作用于这一单。"));
        }
        details.add(itemName(row));
        details.add(text("state", "订单阶段：%s", stageText(row.state())));
        details.add(text("amount", "请求产物数量：%s", row.amount()));
        details.add(text("remaining", "尚未交付产物数量：%s", row.remaining()));
        details.add(text("machine_dimension", "处理中枢维度：%s", row.machineDimension()));
        // machinePosition is a packed long; BlockPos.of unpacks it into x, y and z.
        BlockPos position = BlockPos.of(row.machinePosition());
        details.add(text("machine_position", "处理中枢位置：%s, %s, %s",
                position.getX(), position.getY(), position.getZ()));
        details.add(text("item_id", "产物标识：%s", row.item()));
        details.add(text("request_id", "订单编号：%s", row.id()));
        details.add(text("scroll_hint", "滚轮浏览订单或完整详情；长数量和标识可在此逐行查看。"));
        // Returned as an immutable copy, so later edits cannot reach the stored details.
        return List.copyOf(details);
    }

    private void updateDetails() {
        CookingOrderPage.Row row = selection.selected();
        if (row == null) {
            details = List.of(text("select", "选择一单查看完整数量、阶段和处理中枢位置。"));
        } else {
            details = rowDetails(row);
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Component> owners = new ArrayList<>();
        for (Component detail : details) {
            // Each detail wraps to the panel width, imageWidth - 36, but never to less than 24
            // pixels.
            List<FormattedCharSequence> wrapped = font.split(
                    detail, Math.max(24, imageWidth - 36));
            lines.addAll(wrapped);
            for (int index = 0; index < wrapped.size(); index++) {
                owners.add(detail);
            }
        }
        detailLines = List.copyOf(lines);
        detailTooltips = List.copyOf(owners);
        // The line count can shrink after a change, so the scroll is clamped to its new range. For
        // example, 20 lines with 8 visible rows allows offsets 0 to 12.
        detailScroll = Math.clamp(detailScroll, 0,
                Math.max(0, detailLines.size() - layout.detailRows()));
    }

    @Override
    public void onClose() {
        returnToParent();
    }

    protected void onReturnToParent() {
        stopPolling();
    }

    @Override
    public void removed() {
        stopPolling();
        super.removed();
    }

    /**
     * Clears any queued page and the selection, then tells the menu to stop sending order data;
     * closeSent keeps this to a single call.
     */
    private void stopPolling() {
        if (closeSent) {
            return;
        }
        closeSent = true;
        queuedPage = -1;
        selection.unavailable();
        menu.closeCookingOrders();
    }

    public void drawBG(GuiGraphics graphics, int left, int top,
                       int mouseX, int mouseY, float partialTick) {
        // Draws the standard background, then a 1-pixel grey frame and a light fill behind the
        // detail panel.
        BackgroundGenerator.draw(imageWidth, imageHeight, graphics, left, top);
        graphics.fill(left + 11, top + layout.detailTop() - 1,
                left + imageWidth - 11, top + layout.detailBottom() + 1,
                0xFF777777);
        graphics.fill(left + 12, top + layout.detailTop(), left + imageWidth - 12,
                top + layout.detailBottom(), 0xFFE7E7E7);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = getGuiLeft() + 12;
        int top = getGuiTop();
        CookingOrderPage.Response page = selection.page();
        // The right-hand label shows the 1-based page number, the page count and the total, or a
        // dash when no ready page is held.
        Component rightLabel = page == null || !page.status().equals("ready")
                ? Component.literal("—")
                : text("page", "%s/%s · %s 单",
                requestedPage + 1, page.pages(), page.total());
        // The page label is at most 110 pixels wide and at least 1. With imageWidth 250 it is 110
        // and starts 134 pixels right of left. The title is clipped 4 pixels before it.
        int labelWidth = Math.max(1, Math.min(110, imageWidth - 110));
        int labelLeft = left + imageWidth - 24 - labelWidth;
        clippedText(graphics, text("title", "处理中订单"), left,
                top + layout.titleTop(), labelLeft - left - 4);
        clippedText(graphics, rightLabel, labelLeft,
                top + layout.titleTop(), labelWidth);

        if (page != null && page.status().equals("ready") && page.rows().isEmpty()) {
            clippedText(graphics, text("empty", "当前终端没有待处理订单。"),
                    left + 3, top + layout.listTop() + 5, imageWidth - 30);
        }

        int detailTop = top + layout.detailTop() + 3;
        int detailBottom = top + layout.detailBottom() - 2;
        // The scissor keeps detail lines inside the panel. The finally block turns it off even if
        // drawing throws, so later rendering is not clipped.
        graphics.enableScissor(left + 3, detailTop,
                left + imageWidth - 32, detailBottom);
        try {
            // Draws at most detailRows lines starting at detailScroll, spaced by the font line
            // height plus 2.
            for (int row = 0; row < layout.detailRows()
                    && detailScroll + row < detailLines.size(); row++) {
                graphics.drawString(font,
                        detailLines.get(detailScroll + row), left + 3,
                        detailTop + row * (font.lineHeight + 2), TEXT, false);
            }
        } finally {
            graphics.disableScissor();
        }
        scrollbar(graphics, left + imageWidth - 27,
                top + layout.detailTop() + 2,
                layout.detailBottom() - layout.detailTop() - 4,
                detailScroll, layout.detailRows(), detailLines.size());
        // The list scrollbar appears only when a page is held; scrollbar hides itself when every
        // row fits.
        if (page != null) {
            scrollbar(graphics, left + imageWidth - 27,
                    top + layout.listTop(),
                    layout.listBottom() - layout.listTop(),
                    listScroll, layout.visibleRows(), page.rows().size());
        }

        Component status = statusText();
        clippedText(graphics, status, left, top + layout.statusTop(),
                imageWidth - 24);

        double localX = mouseX - getGuiLeft();
        double localY = mouseY - top;
        if (layout.inDetails(localX, localY)
                && selection.selected() != null) {
            // Maps the mouse to a wrapped line, using the same spacing as the drawing, and shows
            // that line's whole source detail.
            int row = detailScroll + Math.max(0, (mouseY - detailTop)
                    / (font.lineHeight + 2));
            if (row < detailTooltips.size()) {
                drawTooltip(graphics, mouseX, mouseY,
                        AE2ExactAmountTooltip.wrapLines(List.of(detailTooltips.get(row)),
                                this.font, this.width));
            }
        } else if (layout.inList(localX, localY)) {
            // The hovered slot is the pixel offset into the list divided by the row height; with a
            // row height of 20 and an offset of 45 that is slot 2.
            int offset = (int) (localY - layout.listTop());
            CookingOrderPage.Row row = visibleRow(offset / layout.rowHeight());
            if (row != null) {
                drawTooltip(graphics, mouseX, mouseY, AE2ExactAmountTooltip.wrapLines(List.of(
                        itemName(row),
                        text("row_tooltip",
                                "数量：%s；未交付：%s；阶段：%s",
                                row.amount(), row.remaining(),
                                stageText(row.state()))
                ), this.font, this.width));
            }
        } else if (localX >= 12 && localX < imageWidth - 12
                && localY >= layout.statusTop()
                && localY < layout.statusTop() + font.lineHeight) {
            drawTooltip(graphics, mouseX, mouseY,
                    AE2ExactAmountTooltip.wrapLines(List.of(status), this.font,
                            this.width));
        } else if (localX >= labelLeft - getGuiLeft()
                && localX < labelLeft - getGuiLeft() + labelWidth
                && localY >= layout.titleTop()
                && localY < layout.titleTop() + font.lineHeight) {
            drawTooltip(graphics, mouseX, mouseY,
                    AE2ExactAmountTooltip.wrapLines(List.of(rightLabel), this.font,
                            this.width));
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX,
                                 double scrollY) {
        // Positive scrollY, meaning wheel up, moves toward the start. Each event moves one line or
        // one row, whatever its size.
        int direction = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        double localX = x - getGuiLeft();
        double localY = y - getGuiTop();
        // The detail panel is checked before the list. Both scrolls are clamped so the last
        // screenful stays full.
        if (layout.inDetails(localX, localY)) {
            detailScroll = Math.clamp(detailScroll + direction, 0,
                    Math.max(0, detailLines.size() - layout.detailRows()));
            return true;
        }
        CookingOrderPage.Response page = selection.page();
        if (layout.inList(localX, localY) && page != null) {
            listScroll = Math.clamp(listScroll + direction, 0,
                    Math.max(0, page.rows().size() - layout.visibleRows()));
            // Row button labels depend on listScroll, so they are refreshed right away.
            updateButtons();
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    private void clippedText(GuiGraphics graphics, Component text, int left,
                             int top, int width) {
        // Clips the text to a box one line high and width pixels wide, so long translations cannot
        // spill into nearby widgets.
        graphics.enableScissor(left, top, left + width, top + font.lineHeight);
        try {
            graphics.drawString(font, text, left, top, TEXT, false);
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Draws a 3-pixel track and a thumb sized by the visible share, at least 5 pixels. For length
     * 100, visible 8, total 20 and offset 6, the thumb is 40 and starts 60 * 6 / 12 = 30 pixels
     * down.
     */
    private static void scrollbar(GuiGraphics graphics, int left, int top,
                                  int length, int offset, int visible, int total) {
        // Returning early when everything fits also keeps total - visible above zero for the
        // division below.
        if (total <= visible || length <= 0) {
            return;
        }
        graphics.fill(left, top, left + 3, top + length, 0xFFBBBBBB);
        int thumb = Math.max(5, length * visible / total);
        int y = top + (length - thumb) * offset / (total - visible);
        graphics.fill(left, y, left + 3, y + thumb, 0xFF555555);
    }

    /**
     * Pending replies come first, then a page status that is not ready, then the last action or
     * error key. Unknown keys fall back to the empty-list or select hint.
     */
    private Component statusText() {
        if (selection.awaitingAction()) {
            return text("sending", "正在处理所选订单，请等待响应。");
        }
        if (selection.awaitingPage()) {
            return text("loading", "正在获取当前终端的订单。");
        }
        CookingOrderPage.Response page = selection.page();
        if (page != null && !page.status().equals("ready")) {
            return switch (page.status()) {
                case "busy" -> text("busy", "操作过快，请稍后刷新并重新选择。");
                case "invalid" -> text("invalid", "订单数据无效，请刷新。");
                default -> text("network", "网络不可访问或没有操作权限；请刷新。");
            };
        }
        return switch (actionMessage) {
            case "delivered", "committed" -> text("committed", "所选订单处理完成。");
            case "pending", "output_pending" ->
                    text("pending", "所选订单仍有产物等待交付。");
            case "refunding", "refund_pending" ->
                    text("refund_pending", "所选订单仍有原料等待退回。");
            case "refunded" -> text("refunded", "所选订单原料已退回。");
            case "needs_review", "review" ->
                    text("needs_review", "所选订单只提供人工核对说明，不可清除债务。");
            case "network" -> text("network", "网络不可访问或没有操作权限；请刷新。");
            case "stale_order" -> text("stale_order", "订单或网络已变化，请刷新后重新选择。");
            case "power" -> text("power", "网络能源不足；恢复后再继续所选订单。");
            case "units" -> text("units", "网络缺少戴森合成与并行组件。");
            case "busy" -> text("busy", "操作过快，请稍后刷新。");
            case "timeout" -> text("timeout", "尚未收到响应；刷新核对订单，勿重复操作。");
            case "invalid" -> text("invalid", "订单数据无效，请刷新。");
            case "no_pending" -> text("empty", "当前终端没有待处理订单。");
            default -> page != null && page.status().equals("ready")
                    && page.rows().isEmpty()
                    ? text("empty", "当前终端没有待处理订单。")
                    : text("select", "选择一单查看完整数量、阶段和处理中枢位置。");
        };
    }

    /**
     * The resume button's label depends on the selected row's stage, while its action stays
     * RESUME.
     */
    private Component resumeLabel(String state) {
        return switch (state) {
            case "OUTPUT_PENDING" -> text("resume_delivery", "继续交付");
            case "REFUNDING" -> text("resume_refund", "继续退款");
            default -> text("resume", "继续处理");
        };
    }

    /**
     * Known stages get a translated label; any other state string is shown as it is.
     */
    private static Component stageText(String state) {
        return switch (state) {
            case "PREPARED" -> text("stage.prepared", "已准备，可取消");
            case "ACQUIRING" -> text("stage.acquiring", "正在获取原料，可取消");
            case "COMMITTING" -> text("stage.committing", "正在提交，不可取消退款");
            case "OUTPUT_PENDING" -> text("stage.output_pending", "等待产物交付，不可退款");
            case "REFUNDING" -> text("stage.refunding", "正在退回原料");
            case "NEEDS_REVIEW" -> text("stage.needs_review", "需要人工核对");
            default -> Component.literal(state);
        };
    }

    /**
     * All keys share one translation prefix. The fallback string is used, formatted with the same
     * args, when no translation exists.
     */
    private static Component text(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(
                "gui.dysoncubeproject.ae2.cooking.orders." + key,
                fallback, args);
    }

    /**
     * A list row widget tied to one visible slot; clicking selects whatever row that slot shows at
     * that moment.
     */
    private final class OrderRowButton extends Button {
        private final int slot;

        private OrderRowButton(int slot, int left, int top, int width, int height) {
            super(left, top, width, height, Component.empty(),
                    ignored -> select(slot), DEFAULT_NARRATION);
            this.slot = slot;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                                 float partialTick) {
            // Disabled, hovered and normal rows get different fills inside a dark 1-pixel border.
            int background = !active ? 0xFFC3C3C3
                    : isHoveredOrFocused() ? 0xFFE8E8F0 : 0xFFD6D6D6;
            graphics.fill(getX(), getY(), getX() + getWidth(),
                    getY() + getHeight(), 0xFF555555);
            graphics.fill(getX() + 1, getY() + 1,
                    getX() + getWidth() - 1, getY() + getHeight() - 1,
                    background);
            CookingOrderPage.Row row = visibleRow(slot);
            // The outline follows the selected order id, so it moves with the row while the list
            // scrolls.
            if (row != null && row.id().equals(selection.selectedId())) {
                graphics.renderOutline(getX(), getY(), getWidth(), getHeight(),
                        0xFF335C88);
            }
            if (row != null) {
                AEItemKey key = null;
                // A key that fails to resolve just leaves out the icon, so one bad row cannot
                // break drawing.
                try {
                    key = row.key();
                } catch (RuntimeException ignored) {
                }
                if (key != null) {
                    // The 16-pixel item icon is centred vertically, and the label starts at x + 22
                    // to clear it.
                    AEKeyRendering.drawInGui(minecraft, graphics,
                            getX() + 2,
                            getY() + Math.max(0, (getHeight() - 16) / 2), key);
                }
            }
            renderScrollingString(graphics, Minecraft.getInstance().font,
                    getMessage(), getX() + 22, getY(),
                    getX() + getWidth() - 4, getY() + getHeight(),
                    active ? TEXT : 0x777777);
        }
    }

    /**
     * Plain action button with the same border and fill style as the rows, without an icon.
     */
    private static final class OrderButton extends Button {
        private OrderButton(int x, int y, int width, int height,
                            Component message, Button.OnPress action) {
            super(x, y, width, height, message, action, DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                                 float partialTick) {
            int background = !active ? 0xFFC3C3C3
                    : isHoveredOrFocused() ? 0xFFE8E8F0 : 0xFFD6D6D6;
            graphics.fill(getX(), getY(), getX() + getWidth(),
                    getY() + getHeight(), 0xFF555555);
            graphics.fill(getX() + 1, getY() + 1,
                    getX() + getWidth() - 1, getY() + getHeight() - 1,
                    background);
            renderScrollingString(graphics,
                    Minecraft.getInstance().font, getMessage(),
                    getX() + 3, getY(), getX() + getWidth() - 3,
                    getY() + getHeight(),
                    active ? TEXT : 0x777777);
        }
    }
}
