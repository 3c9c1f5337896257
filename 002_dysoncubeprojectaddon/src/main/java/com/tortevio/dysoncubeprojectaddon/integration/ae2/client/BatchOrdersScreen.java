/*
 * Shows a paged list of the terminal's pending batch orders as an AE2 sub-screen, lets the player
 * pick one order and sends resume, cancel or review actions for it. loadPage asks the menu for a
 * page and starts polling. containerTick then counts ticks, watches the menu's batchActionStatus
 * for action replies, and calls synchronizePage, which decodes batchOrdersJson whenever that
 * string changes. The nested Selection holds the received page, the selected order id and the
 * awaiting flags that every other method consults. updateDetails rebuilds the wrapped detail text,
 * and updateButtons derives each widget's enabled state from Selection and a 10-tick request gap.
 * Closing or removing the screen stops polling and tells the menu to close the order feed.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEItemKey;
import appeng.client.gui.AESubScreen;
import appeng.client.gui.style.BackgroundGenerator;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.BatchOrderPage;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** AE2 sub-screen listing the terminal's pending batch orders with resume, cancel and review actions. */
final class BatchOrdersScreen extends AESubScreen<DysonAETerminalMenu, DysonAETerminalScreen> {
    /**
     * Style resource handed to AESubScreen by the constructor; package-visible so other client
     * code can refer to it.
     */
    static final String STYLE_PATH = "/screens/dysoncubeproject_batch_orders.json";
    private static final int TEXT = 0x303030;
    /**
     * Ticks to wait for a page or action reply before showing "timeout"; measured in polling
     * ticks, because ticks only advances while polling.
     */
    private static final int RESPONSE_TIMEOUT = 100;

    /**
     * Owns the received page, the selected order and the awaiting flags; the screen only reads and
     * mutates it through its methods.
     */
    private final Selection selection = new Selection();
    /**
     * One button per visible list slot; rebuilt on every init.
     */
    private final List<OrderRowButton> rowButtons = new ArrayList<>();
    private BatchOrdersLayout layout;
    private Button previous;
    private Button next;
    private Button refresh;
    private Button resume;
    private Button cancel;
    private Button review;
    /**
     * Item keys parallel by index to the rows of the current page; emptied on each request and
     * refilled together with the page in synchronizePage.
     */
    private List<AEItemKey> rowKeys = List.of();
    private List<Component> details = List.of();
    /**
     * Parallel to detailLines: entry i is the whole unwrapped detail that produced wrapped line i,
     * used as the hover tooltip for that line.
     */
    private List<Component> detailTooltips = List.of();
    private List<FormattedCharSequence> detailLines = List.of();
    /**
     * Last batchOrdersJson string handled; synchronizePage decodes only when the menu's string
     * differs from it.
     */
    private String lastJson = "";
    /**
     * batchActionStatus as it was when the last action was sent; a reply counts only once the
     * status differs from it.
     */
    private String previousActionResult = "";
    /**
     * Status key turned into text by statusText; empty means no message.
     */
    private String actionMessage = "";
    private int requestedPage;
    private int listScroll;
    private int detailScroll;
    private int ticks;
    /**
     * Starts at -RESPONSE_TIMEOUT so the first loadPage at tick 0 passes the 10-tick gap check (0
     * - (-100) = 100).
     */
    private int lastRequestTick = -RESPONSE_TIMEOUT;
    private int actionTick;
    /**
     * True from the first loadPage until stopPolling; while false containerTick returns at once
     * and ticks stays frozen.
     */
    private boolean polling;

    BatchOrdersScreen(DysonAETerminalScreen parent) {
        super(parent, STYLE_PATH);
    }

    @Override
    protected void init() {
        // imageWidth and imageHeight come from the fitted layout and must be set before
        // super.init(), which places the GUI from them.
        this.layout = BatchOrdersLayout.fit(this.width, this.height, this.font.lineHeight);
        this.imageWidth = this.layout.width();
        this.imageHeight = this.layout.height();
        super.init();
        // Content is inset 12 px on each side, so width is imageWidth minus 24.
        int x = this.getGuiLeft() + 12;
        int y = this.getGuiTop();
        int width = this.imageWidth - 24;
        int navigationY = y + this.layout.navigationTop();
        // loadPage rejects negative pages; the upper bound for "next" is enforced only by
        // updateButtons disabling it on the last page.
        this.previous = this.button(
                x,
                navigationY,
                24,
                "previous",
                "<",
                ignored -> this.loadPage(this.requestedPage - 1));
        this.next = this.button(
                x + 28,
                navigationY,
                24,
                "next",
                ">",
                ignored -> this.loadPage(this.requestedPage + 1));
        // Right-aligned refresh reloads the current page index.
        this.refresh = this.button(
                x + width - 82,
                navigationY,
                82,
                "refresh",
                "刷新订单",
                ignored -> this.loadPage(this.requestedPage));

        // init runs again when the screen is resized, so the slot list is emptied before being
        // rebuilt.
        this.rowButtons.clear();
        // Slots are stacked rowHeight apart with a 1 px gap; width minus 5 ends the rows at
        // guiLeft + imageWidth - 17, leaving 2 px before the 3 px scrollbar drawn at guiLeft +
        // imageWidth - 15.
        for (int row = 0; row < this.layout.visibleRows(); row++) {
            OrderRowButton button = new OrderRowButton(
                    row,
                    x,
                    y + this.layout.listTop() + row * this.layout.rowHeight(),
                    width - 5,
                    this.layout.rowHeight() - 1);
            this.rowButtons.add(this.addRenderableWidget(button));
        }

        // Three action buttons with 4 px gaps; review takes whatever is left, so rounding spare
        // goes to it. For width 201: (201 - 8) / 3 = 64, review starts at 136 and is 65 wide.
        int actionWidth = (width - 8) / 3;
        int actionY = y + this.layout.actionsTop();
        this.resume = this.button(x, actionY, actionWidth, "resume", "继续交付", ignored -> this.act("resume"));
        this.cancel = this.button(
                x + actionWidth + 4,
                actionY,
                actionWidth,
                "cancel",
                "取消并退款",
                ignored -> this.act("cancel"));
        this.review = this.button(
                x + 2 * (actionWidth + 4),
                actionY,
                width - 2 * (actionWidth + 4),
                "review",
                "人工核对",
                ignored -> this.act("review"));
        this.cancel.setTooltip(Tooltip.create(text(
                "cancel_help",
                "仅取消选中的未完成扣料订单；开始交付产物后不能取消或退款。")));
        this.review.setTooltip(Tooltip.create(text(
                "review_help",
                "请先人工核对，再点击两次确认。只清除异常标记，不退款、不补发。")));
        // The back button is not kept in a field and stays enabled in every state.
        this.button(x, y + this.layout.backTop(), width, "back", "返回终端", ignored -> this.returnToParent());

        // The first init starts the request; a later init while already polling keeps the loaded
        // state and only rewraps details for the new size.
        if (!this.polling) {
            this.loadPage(this.requestedPage);
        } else {
            this.updateDetails();
        }
        this.updateButtons();
    }

    /**
     * Every non-row button is an 18 px OrderButton labelled through text, so a missing translation
     * shows the fallback.
     */
    private Button button(int x, int y, int width, String key, String fallback, Button.OnPress onPress) {
        return this.addRenderableWidget(new OrderButton(x, y, width, 18, text(key, fallback), onPress));
    }

    /**
     * Refuses negative pages, a request while an action is pending, and any request within 10
     * ticks of the previous one.
     */
    private void loadPage(int page) {
        if (page < 0 || this.selection.awaitingAction || this.ticks - this.lastRequestTick < 10) {
            return;
        }
        this.requestedPage = page;
        // Remembers the current snapshot id and drops the page and selection, so a replay of the
        // old snapshot is not taken as the answer.
        this.selection.requestPage();
        this.rowKeys = List.of();
        this.listScroll = 0;
        this.detailScroll = 0;
        // Records the present JSON so the page is only accepted once the menu's string changes
        // after this request.
        this.lastJson = this.getMenu().batchOrdersJson;
        this.lastRequestTick = this.ticks;
        this.polling = true;
        this.getMenu().requestBatchOrders(page);
        this.updateDetails();
        this.updateButtons();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        if (!this.polling) {
            return;
        }
        // Counts only while polling; all rate gaps and timeouts use this counter.
        this.ticks++;
        // An action reply is a non-blank status that differs from the one captured in act.
        // awaitingAction is cleared before reloading because loadPage refuses while it is set, and
        // act already required 10 ticks since the last request, so the reload passes that gap.
        if (this.selection.awaitingAction
                && !this.previousActionResult.equals(this.getMenu().batchActionStatus)
                && !this.getMenu().getBatchActionStatus().isBlank()) {
            this.actionMessage = this.getMenu().getBatchActionStatus();
            this.selection.awaitingAction = false;
            this.loadPage(this.requestedPage);
        }
        this.synchronizePage();
        // A lost link drops the page, but a pending action is left for the timeout below.
        if (!this.getMenu().getLinkStatus().connected() && !this.selection.awaitingAction) {
            this.selection.unavailable();
            this.actionMessage = "network";
            this.updateDetails();
        }
        // A page request times out 100 ticks after lastRequestTick, an action 100 ticks after
        // actionTick; both clear the page and show "timeout".
        if ((this.selection.awaitingPage && this.ticks - this.lastRequestTick >= RESPONSE_TIMEOUT)
                || (this.selection.awaitingAction && this.ticks - this.actionTick >= RESPONSE_TIMEOUT)) {
            this.selection.awaitingAction = false;
            this.selection.unavailable();
            this.actionMessage = "timeout";
            this.updateDetails();
        }
        this.updateButtons();
    }

    /**
     * Only a changed JSON string is decoded, so repeated identical payloads cost nothing.
     */
    private void synchronizePage() {
        String json = this.getMenu().batchOrdersJson;
        if (this.lastJson.equals(json)) {
            return;
        }
        this.lastJson = json;
        BatchOrderPage.Response response = BatchOrderPage.decode(json);
        // receive returns false for a replayed old snapshot or a page equal to the current one;
        // then nothing on screen changes.
        if (response != null && this.selection.receive(response)) {
            // For ready responses the page index reported by the response replaces the one that
            // was requested.
            if (response.status().equals("ready")) {
                this.requestedPage = response.page();
            }
            // Keys are kept in the same order as the rows so itemName and the row buttons can look
            // them up by index.
            this.rowKeys = response.rows().stream().map(BatchOrderPage.Row::key).toList();
            this.listScroll = 0;
            this.detailScroll = 0;
            this.updateDetails();
        } else if (response == null && (json != null && !json.isBlank() || !this.selection.awaitingPage)) {
            this.selection.unavailable();
            this.actionMessage = json == null || json.isBlank() ? "stale_order" : "invalid";
            this.updateDetails();
        }
    }

    /**
     * Buttons are null until the first init.
     */
    private void updateButtons() {
        if (this.refresh == null) {
            return;
        }
        boolean idle = !this.selection.awaitingPage && !this.selection.awaitingAction;
        // Same 10-tick gap that loadPage and act enforce.
        boolean rateReady = this.ticks - this.lastRequestTick >= 10;
        boolean ready = this.selection.page != null && this.selection.page.status().equals("ready");
        this.refresh.active = idle && rateReady;
        this.previous.active = idle && rateReady && ready && this.requestedPage > 0;
        // "next" needs requestedPage + 1 < pages; with 3 pages it is disabled on index 2.
        this.next.active = idle && rateReady && ready && this.requestedPage + 1 < this.selection.page.pages();
        // No idle check here: canAct already returns false while a page or action is awaited.
        this.resume.active = rateReady && this.selection.canAct("resume");
        this.cancel.active = rateReady && this.selection.canAct("cancel");
        this.review.active = rateReady && this.selection.canAct("review");
        BatchOrderPage.Row selected = this.selection.selected();
        // For an order whose state is REFUND_PENDING the resume button relabels to continuing the
        // refund; the action sent is still "resume".
        this.resume.setMessage(selected != null && selected.state().equals("REFUND_PENDING")
                ? text("resume_refund", "继续退款")
                : text("resume", "继续交付"));
        this.review.setMessage(this.selection.reviewArmed
                ? text("review_confirm", "再次点击确认")
                : text("review", "人工核对"));
        // Slots are clickable only when idle and mapped to a row of a ready page; empty slots get
        // an empty label.
        for (OrderRowButton button : this.rowButtons) {
            BatchOrderPage.Row row = this.visibleRow(button.slot);
            button.active = idle && row != null && this.selection.page.status().equals("ready");
            button.setMessage(row == null ? Component.empty() : this.itemName(row));
        }
    }

    /**
     * Synchronizes first so the click is checked against the latest page; Selection.select rejects
     * ids that are not on it.
     */
    private void select(int visibleRow) {
        this.synchronizePage();
        BatchOrderPage.Row row = this.visibleRow(visibleRow);
        if (row == null || !this.selection.select(row.id())) {
            return;
        }
        this.detailScroll = 0;
        this.actionMessage = "";
        this.updateDetails();
        this.updateButtons();
    }

    /**
     * Order of checks: synchronize, link check, allowed action plus 10-tick gap, review
     * confirmation, then send.
     */
    private void act(String action) {
        this.synchronizePage();
        if (!this.getMenu().getLinkStatus().connected()) {
            this.selection.unavailable();
            this.actionMessage = "network";
            this.updateDetails();
            this.updateButtons();
            return;
        }
        if (!this.selection.canAct(action) || this.ticks - this.lastRequestTick < 10) {
            return;
        }
        // The first review click only arms confirmation and refreshes the label and details; the
        // second click falls through and sends.
        if (action.equals("review") && !this.selection.confirmReview()) {
            this.detailScroll = 0;
            this.updateDetails();
            this.updateButtons();
            return;
        }
        // Row and page id are read before beginAction, which clears selectedId so selected() would
        // return null afterwards.
        BatchOrderPage.Row row = this.selection.selected();
        String page = this.selection.page.id();
        // Captured so containerTick can tell the reply to this action from an older status.
        this.previousActionResult = this.getMenu().batchActionStatus;
        this.actionMessage = "";
        this.actionTick = this.ticks;
        this.selection.beginAction();
        this.getMenu().sendBatchOrderAction(page, row.id(), action);
        this.updateDetails();
        this.updateButtons();
    }

    /**
     * Maps a slot to a row using the list scroll: listScroll 3, slot 1 gives row 4; null without a
     * page or past its end.
     */
    private BatchOrderPage.Row visibleRow(int row) {
        int index = this.listScroll + row;
        return this.selection.page != null && index < this.selection.page.rows().size()
                ? this.selection.page.rows().get(index)
                : null;
    }

    /**
     * Finds the row's index to pick its key; without a key the raw item string is shown.
     */
    private Component itemName(BatchOrderPage.Row row) {
        int index = this.selection.page.rows().indexOf(row);
        AEItemKey key = index >= 0 && index < this.rowKeys.size() ? this.rowKeys.get(index) : null;
        return key == null ? Component.literal(row.item()) : key.toStack().getHoverName();
    }

    /**
     * Builds the detail entries: a state-specific warning first, then name, state, amounts, kinds
     * and ids; used for the detail panel and the list hover tooltip.
     */
    private List<Component> rowDetails(BatchOrderPage.Row row) {
        List<Component> tooltip = new ArrayList<>();
        if (row.state().equals("NEEDS_REVIEW")) {
            tooltip.add(text("review_warning", "人工确认只清除异常标记：不退款、不补发。"));
            if (this.selection.reviewArmed && row.id().equals(this.selection.selectedId)) {
                tooltip.add(text("review_armed", "已选择人工确认；核对无误后再次点击确认。"));
            }
        } else if (row.state().equals("OUTPUT_PENDING")) {
            tooltip.add(text(
                    "delivery_warning",
                    "已进入产物交付，只能继续交付，不能取消或退款。"));
        } else if (row.state().equals("REFUND_PENDING")) {
            tooltip.add(text(
                    "refund_warning",
                    "原料正在退回；“继续退款”只处理这一单的剩余退款。"));
        }
        tooltip.add(itemName(row));
        // stateText turns known states into readable labels.
        tooltip.add(text("state", "状态：%s", stateText(row.state())));
        tooltip.add(text("amount", "请求数量：%s", row.amount()));
        tooltip.add(text("remaining", "目标产物未交付：%s", row.remaining()));
        tooltip.add(text("output_kinds", "待交付物品种类：%s", row.outputKinds()));
        tooltip.add(text("refund_kinds", "托管原料种类：%s", row.refundKinds()));
        tooltip.add(text("request_id", "订单编号：%s", row.id()));
        tooltip.add(text("item_id", "物品标识：%s", row.item()));
        tooltip.add(text("scroll_hint", "滚轮浏览订单或完整详情；悬浮查看完整文本。"));
        return List.copyOf(tooltip);
    }

    /**
     * With no selection the panel shows one hint line.
     */
    private void updateDetails() {
        BatchOrderPage.Row row = this.selection.selected();
        this.details = row == null
                ? List.of(text("select", "点击一单查看完整数量和可用操作。"))
                : this.rowDetails(row);
        List<FormattedCharSequence> wrappedDetails = new ArrayList<>();
        List<Component> wrappedTooltips = new ArrayList<>();
        for (Component detail : this.details) {
            // Wraps each entry to the panel text width, imageWidth - 36.
            List<FormattedCharSequence> lines = this.font.split(detail, this.imageWidth - 36);
            wrappedDetails.addAll(lines);
            // Every wrapped line shows the whole detail entry as its tooltip.
            for (int ignored = 0; ignored < lines.size(); ignored++) {
                wrappedTooltips.add(detail);
            }
        }
        this.detailLines = List.copyOf(wrappedDetails);
        this.detailTooltips = List.copyOf(wrappedTooltips);
        // Keeps the scroll valid for the new line count: 12 lines with 5 visible rows allow
        // offsets 0 to 7.
        this.detailScroll = Math.clamp(this.detailScroll, 0, Math.max(0, this.detailLines.size() - this.layout.detailRows()));
    }

    @Override
    public void onClose() {
        this.returnToParent();
    }

    /**
     * Leaving for the parent screen stops polling.
     */
    protected void onReturnToParent() {
        this.stopPolling();
    }

    @Override
    public void removed() {
        // Stops polling before the base class handles removal; stopPolling returns early if it
        // already ran.
        this.stopPolling();
        super.removed();
    }

    /**
     * Runs its work once: the polling flag guards against closing the feed twice.
     */
    private void stopPolling() {
        if (!this.polling) {
            return;
        }
        this.polling = false;
        this.selection.awaitingAction = false;
        this.selection.unavailable();
        this.getMenu().closeBatchOrders();
    }

    @Override
    public void drawBG(GuiGraphics guiGraphics, int offsetX, int offsetY, int mouseX, int mouseY, float partialTick) {
        // Draws a 1 px grey frame (inset 11) and a light fill (inset 12) for the detail panel.
        BackgroundGenerator.draw(this.imageWidth, this.imageHeight, guiGraphics, offsetX, offsetY);
        int padding = 11;
        guiGraphics.fill(
                offsetX + padding,
                offsetY + this.layout.detailTop() - 1,
                offsetX + this.imageWidth - padding,
                offsetY + this.layout.detailBottom() + 1,
                0xFF777777);
        guiGraphics.fill(
                offsetX + 12,
                offsetY + this.layout.detailTop(),
                offsetX + this.imageWidth - 12,
                offsetY + this.layout.detailBottom(),
                0xFFE7E7E7);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int x = this.getGuiLeft() + 12;
        int y = this.getGuiTop();

        // Title and page label are clipped so long text cannot overflow the panel.
        this.clippedText(guiGraphics, text("title", "当前终端订单"), x, y + 8, this.imageWidth - 24);
        // Page numbers are shown 1-based; without a ready page a dash is shown.
        Component page = this.selection.page != null && this.selection.page.status().equals("ready")
                ? text(
                        "page",
                        "%s/%s · %s 单",
                        this.requestedPage + 1,
                        this.selection.page.pages(),
                        this.selection.page.total())
                : Component.literal("—");
        this.clippedText(
                guiGraphics,
                page,
                x + 59,
                y + this.layout.navigationTop() + 4,
                this.imageWidth - 171);

        // Empty-list message appears only for a ready page with no rows.
        if (this.selection.page != null && this.selection.page.status().equals("ready") && this.selection.page.rows().isEmpty()) {
            this.clippedText(
                    guiGraphics,
                    text("empty", "当前终端没有待处理订单。"),
                    x + 3,
                    y + this.layout.listTop() + 5,
                    this.imageWidth - 30);
        }

        int detailX = x + 3;
        int detailY = y + this.layout.detailTop() + 3;
        int detailTextWidth = this.imageWidth - 35;
        // Clips detail text to the panel; finally ensures the scissor is disabled even if drawing
        // throws.
        guiGraphics.enableScissor(detailX, detailY, detailX + detailTextWidth, y + this.layout.detailBottom() - 2);
        try {
            int start = this.detailScroll;
            // Draws up to detailRows lines starting at detailScroll, spaced lineHeight + 2 apart.
            for (int row = 0; row < this.layout.detailRows() && start + row < this.detailLines.size(); row++) {
                guiGraphics.drawString(
                        this.font,
                        this.detailLines.get(start + row),
                        detailX,
                        detailY + row * (this.font.lineHeight + 2),
                        TEXT,
                        false);
            }
        } finally {
            guiGraphics.disableScissor();
        }
        // Detail scrollbar; nothing is drawn when every line fits.
        scrollbar(
                guiGraphics,
                x + this.imageWidth - 27,
                y + this.layout.detailTop() + 2,
                this.layout.detailBottom() - this.layout.detailTop() - 4,
                this.detailScroll,
                this.layout.detailRows(),
                this.detailLines.size());
        // List scrollbar only when a page exists.
        if (this.selection.page != null) {
            scrollbar(
                    guiGraphics,
                    x + this.imageWidth - 27,
                    y + this.layout.listTop(),
                    this.layout.listBottom() - this.layout.listTop(),
                    this.listScroll,
                    this.layout.visibleRows(),
                    this.selection.page.rows().size());
        }

        Component status = this.statusText();
        this.clippedText(
                guiGraphics,
                status,
                x,
                y + this.layout.statusTop(),
                this.imageWidth - 24);

        // Hover checks work in GUI-local coordinates.
        double localX = mouseX - this.getGuiLeft();
        double localY = mouseY - y;
        if (this.layout.inDetails(localX, localY) && this.selection.selected() != null) {
            // Line under the cursor: with lineHeight 9 the spacing is 11, so 25 px below detailY
            // is row 2, then offset by detailScroll.
            int line = this.detailScroll + Math.max(0, (mouseY - detailY) / (this.font.lineHeight + 2));
            if (line < this.detailTooltips.size()) {
                this.drawTooltip(
                        guiGraphics,
                        mouseX,
                        mouseY,
                        AE2ExactAmountTooltip.wrapLines(
                                List.of(this.detailTooltips.get(line)),
                                this.font,
                                this.width));
            }
        } else if (this.layout.inList(localX, localY)) {
            // Slot under the cursor by integer division of the local y by rowHeight.
            BatchOrderPage.Row row = this.visibleRow((int) (localY - this.layout.listTop()) / this.layout.rowHeight());
            if (row != null) {
                this.drawTooltip(
                        guiGraphics,
                        mouseX,
                        mouseY,
                        AE2ExactAmountTooltip.wrapLines(this.rowDetails(row), this.font, this.width));
            }
        } else if (localX >= 12 && localX < this.imageWidth - 12
                && localY >= this.layout.statusTop() && localY < this.layout.statusTop() + this.font.lineHeight) {
            this.drawTooltip(
                    guiGraphics,
                    mouseX,
                    mouseY,
                    AE2ExactAmountTooltip.wrapLines(List.of(status), this.font, this.width));
        } else if (localX >= 71
                && localX < this.imageWidth - 100
                && localY >= this.layout.navigationTop() && localY < this.layout.navigationTop() + 18) {
            this.drawTooltip(
                    guiGraphics,
                    mouseX,
                    mouseY,
                    AE2ExactAmountTooltip.wrapLines(List.of(page), this.font, this.width));
        }
    }

    private void clippedText(GuiGraphics guiGraphics, Component text, int x, int y, int width) {
        // Clips to one line of height so text wider than the given width is cut off.
        guiGraphics.enableScissor(x, y, x + width, y + this.font.lineHeight);
        try {
            guiGraphics.drawString(this.font, text, x, y, TEXT, false);
        } finally {
            guiGraphics.disableScissor();
        }
    }

    /**
     * Draws nothing when everything fits; otherwise a track and a proportional thumb of at least 5
     * px.
     */
    private static void scrollbar(
            GuiGraphics guiGraphics,
            int x,
            int y,
            int height,
            int start,
            int visible,
            int total) {
        if (total <= visible) {
            return;
        }
        guiGraphics.fill(x, y, x + 3, y + height, 0xFFBBBBBB);
        int thumb = Math.max(5, height * visible / total);
        // Thumb offset scales start over its maximum total - visible: height 50, visible 5, total
        // 20, start 15 gives thumb 12 at y + 38, flush with the bottom.
        int top = y + (height - thumb) * start / (total - visible);
        guiGraphics.fill(x, top, x + 3, top + thumb, 0xFF555555);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up moves back one line or row, scrolling down moves forward one.
        int direction = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        double localX = mouseX - this.getGuiLeft();
        double localY = mouseY - this.getGuiTop();
        if (this.layout.inDetails(localX, localY)) {
            this.detailScroll = Math.clamp(this.detailScroll + direction, 0, Math.max(0, this.detailLines.size() - this.layout.detailRows()));
            return true;
        }
        // After list scrolling the buttons are refreshed because each slot now maps to a different
        // row.
        if (this.layout.inList(localX, localY) && this.selection.page != null) {
            this.listScroll = Math.clamp(
                    this.listScroll + direction,
                    0,
                    Math.max(0, this.selection.page.rows().size() - this.layout.visibleRows()));
            this.updateButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Priority: pending action, pending page, a non-ready page status, then the last action
     * message key.
     */
    private Component statusText() {
        if (this.selection.awaitingAction) {
            return text("sending", "正在处理所选订单，请等待响应。");
        }
        if (this.selection.awaitingPage) {
            return text("loading", "正在获取当前终端的订单。");
        }
        if (this.selection.page != null && !this.selection.page.status().equals("ready")) {
            return switch (this.selection.page.status()) {
                case "busy" -> text("busy", "操作过快，请稍后刷新并重新选择。");
                case "invalid" -> text("invalid", "订单数据无效，请刷新。");
                default -> text("network", "网络不可访问或没有操作权限；请刷新。");
            };
        }
        return switch (this.actionMessage) {
            case "committed" -> text("committed", "所选订单交付完成。");
            case "pending" -> text("pending", "所选订单仍有产物等待交付。");
            case "refund_pending" -> text("refund_pending", "所选订单仍有原料等待退回。");
            case "refunded" -> text("refunded", "所选订单原料已退回。");
            // Both "review" and "needs_review" map to the same text.
            case "review", "needs_review" -> text("needs_review", "所选订单需要人工核对。");
            case "review_resolved" -> text("review_resolved", "已确认人工核对；没有退款或补发。");
            case "stale_order" -> text("stale_order", "订单或网络已变化，请刷新后重新选择。");
            case "network" -> text("network", "网络不可访问或没有操作权限；请刷新。");
            case "power" -> text("power", "网络能源不足；补充能源后重新选择。");
            case "units" -> text("units", "网络缺少戴森合成与并行元件。");
            case "busy" -> text("busy", "操作过快，请稍后刷新并重新选择。");
            case "timeout" -> text("timeout", "尚未收到响应；请刷新核对订单，勿重复操作。");
            case "invalid" -> text("invalid", "订单数据无效，请刷新。");
            // "no_pending" reuses the "empty" list message.
            case "no_pending" -> text("empty", "当前终端没有待处理订单。");
            default -> text("select", "点击一单查看完整数量和可用操作。");
        };
    }

    /**
     * Unknown states are shown as their raw string.
     */
    private static Component stateText(String state) {
        return switch (state) {
            case "PREPARED" -> text("state.prepared", "已准备");
            case "EXTRACTING" -> text("state.extracting", "扣料待恢复");
            case "OUTPUT_PENDING" -> text("state.output_pending", "等待交付");
            case "REFUND_PENDING" -> text("state.refund_pending", "等待退款");
            case "NEEDS_REVIEW" -> text("state.needs_review", "需要人工核对");
            default -> Component.literal(state);
        };
    }

    /**
     * Every key shares the batch orders prefix; the Chinese fallback shows when no translation
     * exists.
     */
    private static Component text(String key, String fallback, Object... arguments) {
        return Component.translatableWithFallback("gui.dysoncubeproject.ae2.batch.orders." + key, fallback, arguments);
    }

    /**
     * A list slot whose row, icon and label follow the list scroll; clicking selects the row
     * currently in that slot.
     */
    private final class OrderRowButton extends Button {
        private final int slot;

        OrderRowButton(int slot, int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), ignored -> BatchOrdersScreen.this.select(slot), DEFAULT_NARRATION);
            this.slot = slot;
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            BatchOrderPage.Row row = BatchOrdersScreen.this.visibleRow(this.slot);
            if (row == null) {
                return;
            }
            // The selected row is tinted blue, a hovered or focused row lighter grey.
            boolean selected = row.id().equals(BatchOrdersScreen.this.selection.selectedId);
            int fill = selected ? 0xFFBED3E5 : this.isHoveredOrFocused() ? 0xFFE5E5ED : 0xFFD6D6D6;
            guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), 0xFF777777);
            guiGraphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.getWidth() - 1, this.getY() + this.getHeight() - 1, fill);

            // Indexed with the same listScroll + slot as visibleRow, so icon and row match.
            AEItemKey key = BatchOrdersScreen.this.rowKeys.get(BatchOrdersScreen.this.listScroll + this.slot);
            if (key != null) {
                AEKeyRendering.drawInGui(
                        BatchOrdersScreen.this.minecraft,
                        guiGraphics,
                        this.getX() + 3,
                        this.getY() + (this.getHeight() - 16) / 2,
                        key);
            }

            // First line shows the item name, second line the readable state.
            this.renderScrollingString(
                    guiGraphics,
                    BatchOrdersScreen.this.font,
                    this.getMessage(),
                    this.getX() + 16 + 8,
                    this.getY() + 1,
                    this.getX() + this.getWidth() - 4,
                    this.getY() + 1 + BatchOrdersScreen.this.font.lineHeight,
                    TEXT);
            this.renderScrollingString(
                    guiGraphics,
                    BatchOrdersScreen.this.font,
                    stateText(row.state()),
                    this.getX() + 16 + 8,
                    this.getY() + BatchOrdersScreen.this.font.lineHeight + 3,
                    this.getX() + this.getWidth() - 4,
                    this.getY() + 2 * BatchOrdersScreen.this.font.lineHeight + 3,
                    TEXT);
        }
    }

    /**
     * Flat button style shared by navigation, action and back buttons; inactive buttons get a
     * darker fill and grey text.
     */
    private static final class OrderButton extends Button {
        OrderButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int border = 0xFF555555;
            int fill = !this.active ? 0xFFC3C3C3 : this.isHoveredOrFocused() ? 0xFFE8E8F0 : 0xFFD6D6D6;
            guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), border);
            guiGraphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.getWidth() - 1, this.getY() + this.getHeight() - 1, fill);
            this.renderScrollingString(
                    guiGraphics,
                    Minecraft.getInstance().font,
                    this.getMessage(),
                    this.getX() + 3,
                    this.getY(),
                    this.getX() + this.getWidth() - 3,
                    this.getY() + this.getHeight(),
                    this.active ? TEXT : 0x777777);
        }
    }

    /**
     * Holds the received page and selection. page null means nothing usable is loaded, selectedId
     * empty means no selection, and awaitingPage starts true so the screen shows loading until the
     * first response.
     */
    static final class Selection {
        private BatchOrderPage.Response page;
        private String selectedId = "";
        private String previousSnapshot = "";
        private boolean awaitingPage = true;
        private boolean awaitingAction;
        private boolean reviewArmed;

        /**
         * Keeps the outgoing page's id so receive can skip a replay of that snapshot.
         */
        void requestPage() {
            if (this.page != null) {
                this.previousSnapshot = this.page.id();
            }
            this.unavailable();
            this.awaitingPage = true;
        }

        /**
         * Accepts a response only if it is new; accepting clears the selection and the review arm,
         * and ends the page wait.
         */
        boolean receive(BatchOrderPage.Response response) {
            // While a page is requested, ignore a ready response that is still the previous snapshot.
            if (response == null
                    || (this.awaitingPage
                            && response.status().equals("ready")
                            && response.id().equals(this.previousSnapshot))) {
                return false;
            }
            // A response equal to the current page is ignored, so the selection survives repeats.
            if (response.equals(this.page)) {
                return false;
            }
            this.page = response;
            this.selectedId = "";
            this.reviewArmed = false;
            this.awaitingPage = false;
            return true;
        }

        /**
         * Selection is allowed only on a ready page with nothing pending, and only for an id
         * present on that page; it disarms review.
         */
        boolean select(String id) {
            if (this.awaitingPage || this.awaitingAction || this.page == null
                    || !this.page.status().equals("ready")
                    || this.page.rows().stream().noneMatch(row -> row.id().equals(id))) {
                return false;
            }
            this.selectedId = id;
            this.reviewArmed = false;
            return true;
        }

        /**
         * Looks the id up on every call, so it returns null once the page no longer holds that
         * order.
         */
        BatchOrderPage.Row selected() {
            return this.page == null
                    ? null
                    : this.page.rows().stream().filter(row -> row.id().equals(this.selectedId)).findFirst().orElse(null);
        }

        /**
         * Allowed actions by state: resume for PREPARED, EXTRACTING, OUTPUT_PENDING and
         * REFUND_PENDING; cancel only for PREPARED and EXTRACTING; review only for NEEDS_REVIEW.
         */
        boolean canAct(String action) {
            BatchOrderPage.Row row = this.selected();
            if (this.awaitingPage || this.awaitingAction || row == null
                    || !this.page.status().equals("ready")) {
                return false;
            }
            return switch (action) {
                case "resume" -> List.of("PREPARED", "EXTRACTING", "OUTPUT_PENDING", "REFUND_PENDING").contains(row.state());
                case "cancel" -> row.state().equals("PREPARED") || row.state().equals("EXTRACTING");
                case "review" -> row.state().equals("NEEDS_REVIEW");
                default -> false;
            };
        }

        /**
         * Two-step review: the first call arms and returns false, a second call while still armed
         * returns true.
         */
        boolean confirmReview() {
            if (!this.canAct("review")) {
                return false;
            }
            if (this.reviewArmed) {
                return true;
            }
            this.reviewArmed = true;
            return false;
        }

        /**
         * Clearing the selection here means the reply must be followed by a fresh page before
         * another order can be picked.
         */
        void beginAction() {
            this.awaitingAction = true;
            this.selectedId = "";
            this.reviewArmed = false;
        }

        /**
         * Drops the page, selection and review arm and ends the page wait; awaitingAction is left
         * to the caller.
         */
        void unavailable() {
            this.page = null;
            this.selectedId = "";
            this.reviewArmed = false;
            this.awaitingPage = false;
        }
    }
}
