/*
 * Client-side AE2 sub-screen that shows one page of CPU orders at a time from the menu's JSON,
 * lets the user pick a row and sends pause, resume or cancel for it. requestPage asks the menu for
 * a page and marks the selection as waiting. Each containerTick then checks the menu's JSON and
 * action status, and feeds changes through synchronizePage into the shared CpuOrderSelectionState.
 * Disconnects, undecodable data and missing replies all go to invalidate, and a tick counter gates
 * new requests behind a cooldown. Leaving the screen runs stopPolling, which tells the menu to
 * close the order feed once.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.client.gui.AESubScreen;
import appeng.client.gui.style.BackgroundGenerator;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.CpuOrderPage;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** AE2 sub-screen for managing Dyson CPU multi-orders. */
final class CpuOrdersScreen extends AESubScreen<DysonAETerminalMenu, DysonAETerminalScreen> {
    /**
     * Passed to the AESubScreen constructor as the style resource for this screen.
     */
    static final String STYLE_PATH = "/screens/dysoncubeproject_cpu_orders.json";
    private static final int TEXT = 0x303030;
    /**
     * Counted in this screen's own ticks, which only advance while polling, so a reply has 100
     * such ticks to arrive.
     */
    private static final int RESPONSE_TIMEOUT = 100;
    private static final int REQUEST_COOLDOWN = 10;
    private final CpuOrderSelectionState selection = new CpuOrderSelectionState();
    private final List<OrderRowButton> rowButtons = new ArrayList<>();
    private BatchOrdersLayout layout; private Button previous;
    private Button next;
    private Button refresh;
    private Button pauseResume;
    private Button cancel;
    /**
     * Kept parallel to detailTooltips: entry i there is the whole unwrapped line that wrapped line
     * i came from.
     */
    private List<FormattedCharSequence> detailLines = List.of();
    private List<Component> detailTooltips = List.of();
    /**
     * lastJson is the payload last handled, so unchanged JSON is skipped; previousActionResult is
     * the action status captured just before sending, so only a different, non-blank status counts
     * as a reply.
     */
    private String lastJson; private String previousActionResult;
    private String actionMessage = ""; private int requestedPage; private int listScroll; private int detailScroll;
    /**
     * Both timestamps start one full cooldown before tick zero, so the first request is not held
     * back by a request that never happened.
     */
    private int ticks; private int lastRequestTick = -REQUEST_COOLDOWN; private int actionTick = -REQUEST_COOLDOWN;
    /**
     * polling is true from the first init until stopPolling; refreshAfterAction defers the page
     * reload after an action reply until the cooldown has passed.
     */
    private boolean polling; private boolean refreshAfterAction;

    CpuOrdersScreen(DysonAETerminalScreen parent) { super(parent, STYLE_PATH); }

    @Override protected void init() {
        // The layout is fitted to the screen before super.init so the parent sees the final
        // imageWidth and imageHeight when it positions the GUI.
        layout = BatchOrdersLayout.fit(width, height, font.lineHeight);
        imageWidth = layout.width(); imageHeight = layout.height();
        // Widgets sit 12 pixels in from each side, hence the usable width of imageWidth minus 24.
        super.init(); int left = getGuiLeft() + 12; int top = getGuiTop(); int width = imageWidth - 24;
        int navigation = top + layout.navigationTop();
        previous = button(left, navigation, 24, "previous", "<", button -> loadPage(requestedPage - 1));
        next = button(left + 28, navigation, 24, "next", ">", button -> loadPage(requestedPage + 1));
        refresh = button(left + width - 82, navigation, 82, "refresh", "刷新订单", button -> loadPage(requestedPage));
        // init runs again on resize, so old row buttons are dropped before new ones are added.
        rowButtons.clear();
        // Row buttons keep fixed positions; visibleRow adds listScroll to the slot, so scrolling
        // changes what each button shows, not where it is.
        for (int row = 0; row < layout.visibleRows(); row++) rowButtons.add(addRenderableWidget(new OrderRowButton(row,
            left, top + layout.listTop() + row * layout.rowHeight(), width - 5, layout.rowHeight() - 1)));
        int actionWidth = (width - 4) / 2;
        pauseResume = button(left, top + layout.actionsTop(), actionWidth, "pause", "暂停所选订单", button -> {
            // The page is synchronized first so the selected row's suspended flag comes from the
            // latest JSON before choosing resume or pause.
            synchronizePage(); CpuOrderPage.Row selected = selection.selected();
            if (selected != null) act(selected.suspended() ? "resume" : "pause");
        });
        cancel = button(left + actionWidth + 4, top + layout.actionsTop(), width - actionWidth - 4, "cancel",
            "取消所选订单", button -> act("cancel"));
        cancel.setTooltip(Tooltip.create(text("cancel_help", "仅在所选订单允许取消时可用；不会取消其他订单。")));
        button(left, top + layout.backTop(), width, "back", "返回终端", button -> returnToParent());
        // Only the first init starts polling and requests a page; a later init such as a resize
        // keeps the pending state but drops the selection.
        if (!polling) { polling = true; requestPage(requestedPage); } else { selection.clearSelection(); updateDetails(); updateButtons(); }
    }

    private Button button(int left, int top, int width, String name, String fallback, Button.OnPress action) {
        return addRenderableWidget(new OrderButton(left, top, width, text(name, fallback), action));
    }

    private void loadPage(int page) {
        // Guards negative pages, pending replies, a queued refresh and the cooldown; the upper
        // page bound is enforced only by the next button's active state.
        if (page < 0 || selection.awaitingAction || selection.awaitingPage || refreshAfterAction || !cooledDown()) return;
        requestPage(page);
    }

    private void requestPage(int page) {
        // lastJson is set to the current payload so the old page is not mistaken for the reply;
        // only a later change reaches synchronizePage.
        requestedPage = page; selection.requestPage(CpuOrderPage.decode(menu.cpuOrdersJson)); listScroll = detailScroll = 0;
        lastJson = menu.cpuOrdersJson; lastRequestTick = ticks; menu.requestCpuOrders(page); updateDetails(); updateButtons();
    }

    @Override public void containerTick() {
        // Without polling the counter stops, which also freezes timeouts and cooldowns.
        super.containerTick(); if (!polling) return; ticks++;
        if (!menu.getLinkStatus().connected()) { invalidate("network"); return; }
        // A reply is detected when the status differs from the one captured in act and is
        // non-blank.
        if (selection.awaitingAction && !Objects.equals(previousActionResult, menu.cpuOrderActionStatus)
            && !menu.getCpuOrderActionStatus().isBlank()) {
            actionMessage = menu.getCpuOrderActionStatus(); selection.unavailable(); refreshAfterAction = true; updateDetails();
        }
        // The page reload after an action waits for the cooldown, then runs through requestPage so
        // the waiting state and timestamps are reset.
        if (refreshAfterAction && cooledDown()) { refreshAfterAction = false; requestPage(requestedPage); }
        synchronizePage();
        // Example: a page requested at tick 20 that is still awaited at tick 120 gives 120 - 20 =
        // 100, which reaches the timeout.
        if ((selection.awaitingPage && ticks - lastRequestTick >= RESPONSE_TIMEOUT)
            || (selection.awaitingAction && ticks - actionTick >= RESPONSE_TIMEOUT)) invalidate("timeout");
        updateButtons();
    }

    private void synchronizePage() {
        String json = menu.cpuOrdersJson; if (Objects.equals(lastJson, json)) return;
        lastJson = json; CpuOrderPage.Response response = CpuOrderPage.decode(json);
        // A non-blank payload that fails to decode is "invalid"; a blank or null one is
        // "stale_order" unless a page is still awaited, in which case the reply is taken as not
        // yet arrived.
        if (response == null) { if ((json != null && !json.isBlank()) || !selection.awaitingPage)
                invalidate((json == null || json.isBlank()) ? "stale_order" : "invalid"); return; }
        // selection.receive decides whether the response is accepted; only a "ready" response
        // moves requestedPage to the page the server reports.
        if (selection.receive(response)) { if (response.status().equals("ready")) requestedPage = response.page(); listScroll = detailScroll = 0; updateDetails(); updateButtons(); }
    }

    private void invalidate(String status) {
        // The status string set here is what statusText shows once nothing is pending.
        selection.unavailable(); refreshAfterAction = false; actionMessage = status; listScroll = detailScroll = 0; updateDetails(); updateButtons();
    }

    private void updateButtons() {
        // refresh is null until init has run, so there are no buttons to update yet.
        if (refresh == null) return; boolean connected = menu.getLinkStatus().connected();
        boolean idle = !selection.awaitingPage && !selection.awaitingAction && !refreshAfterAction; boolean cooled = cooledDown();
        boolean ready = selection.page != null && selection.page.status().equals("ready");
        // Navigation needs a connection, no pending reply and a passed cooldown; previous and next
        // also need a ready page and must stay within 0 and pages - 1.
        refresh.active = connected && idle && cooled; previous.active = connected && idle && cooled && ready && requestedPage > 0;
        next.active = connected && idle && cooled && ready && requestedPage + 1 < selection.page.pages();
        CpuOrderPage.Row selected = selection.selected();
        boolean resume = selected != null && selected.suspended(); pauseResume.setMessage(resume ? text("resume", "继续所选订单") : text("pause", "暂停所选订单"));
        // Action buttons skip the idle check; selection.canAct decides whether the named action is
        // allowed now.
        pauseResume.active = connected && cooled && selection.canAct(resume ? "resume" : "pause");
        cancel.active = connected && cooled && selection.canAct("cancel");
        for (OrderRowButton row : rowButtons) {
            // Rows past the end of the page or shown while waiting are disabled and cleared.
            CpuOrderPage.Row visible = visibleRow(row.slot); row.active = connected && idle && ready && visible != null;
            row.setMessage(visible == null ? Component.empty() : Component.literal(visible.itemName()));
        }
    }

    private void select(int slot) {
        synchronizePage();
        if (!menu.getLinkStatus().connected()) { invalidate("network"); return; }
        CpuOrderPage.Row row = visibleRow(slot);
        // Nothing changes when the slot is empty or the selection state refuses the choice.
        if (row == null || !selection.select(row.cpu(), row.id())) return;
        detailScroll = 0; actionMessage = ""; updateDetails(); updateButtons();
    }

    private void act(String action) {
        synchronizePage();
        if (!menu.getLinkStatus().connected()) { invalidate("network"); return; }
        // beginAction returns null when the action is not allowed, and nothing is sent.
        if (!cooledDown()) return; CpuOrderSelectionState.Action command = selection.beginAction(action);
        if (command == null) return;
        // Capturing the status before sending lets containerTick see the reply, and actionTick
        // starts both the timeout and the cooldown.
        previousActionResult = menu.cpuOrderActionStatus; actionMessage = ""; actionTick = ticks;
        menu.sendCpuOrderAction(command.snapshotId(), command.cpuId(), command.requestId(), command.action());
        updateDetails(); updateButtons();
    }

    private boolean cooledDown() {
        return CpuOrderUiText.cooledDown(ticks, lastRequestTick, actionTick);
    }
    private CpuOrderPage.Row visibleRow(int slot) {
        int index = listScroll + slot;
        // Returns null when no page is loaded or the scrolled index falls outside its rows.
        return selection.page != null && index >= 0 && index < selection.page.rows().size()
            ? selection.page.rows().get(index)
            : null;
    }

    private static Component stateText(CpuOrderPage.Row row) {
        return (row.suspended() ? text("suspended", "已暂停") : text("running", "未暂停"))
            .copy().withStyle(row.suspended() ? ChatFormatting.GOLD : ChatFormatting.DARK_GREEN);
    }

    private void updateDetails() {
        // With no selection, two guidance lines are shown in place of row details.
        CpuOrderPage.Row row = selection.selected(); List<Component> lines = row == null
            ? List.of(text("select", "选择一单查看完整产品、CPU、数量及可用操作。"),
                text("scope", "仅管理戴森 CPU 多订单；独立请求订单请使用终端的另一个订单按钮。"))
            : CpuOrderUiText.rowDetails(row);
        List<FormattedCharSequence> wrapped = new ArrayList<>(); List<Component> tooltips = new ArrayList<>();
        // Each line is wrapped to the panel width, and its tooltip is added once per wrapped
        // piece; a line that wraps into 3 pieces adds 3 copies of itself.
        for (Component line : lines) { var visual = font.split(line, imageWidth - 36); wrapped.addAll(visual);
            for (int ignored = 0; ignored < visual.size(); ignored++) tooltips.add(line); }
        detailLines = List.copyOf(wrapped); detailTooltips = List.copyOf(tooltips);
        // Keeps scrolling inside the new text; for example 12 lines with 5 rows allows offsets 0
        // to 7.
        detailScroll = Math.clamp(detailScroll, 0, Math.max(0, detailLines.size() - layout.detailRows()));
    }

    @Override public void onClose() { returnToParent(); }
    /**
     * Returning and removal both stop polling; the polling flag makes closeCpuOrders run only
     * once.
     */
    protected void onReturnToParent() { stopPolling(); }
    @Override public void removed() { stopPolling(); super.removed(); }

    private void stopPolling() {
        // Local state is always reset, even when polling had already stopped.
        selection.unavailable(); refreshAfterAction = false; detailLines = List.of(); detailTooltips = List.of(); listScroll = detailScroll = 0;
        if (!polling) return; polling = false; menu.closeCpuOrders();
    }

    @Override public void drawBG(GuiGraphics graphics, int left, int top, int mouseX, int mouseY, float partialTicks) {
        BackgroundGenerator.draw(imageWidth, imageHeight, graphics, left, top);
        // A grey rectangle one pixel larger on each side forms the border of the lighter detail
        // panel.
        graphics.fill(left + 11, top + layout.detailTop() - 1, left + imageWidth - 11,
            top + layout.detailBottom() + 1, 0xFF777777);
        graphics.fill(left + 12, top + layout.detailTop(), left + imageWidth - 12, top + layout.detailBottom(), 0xFFE7E7E7);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks); int left = getGuiLeft() + 12; int top = getGuiTop();
        clippedText(graphics, text("title", "CPU多单管理"), left, top + 8, imageWidth - 24);
        Component pageText = selection.page != null && selection.page.status().equals("ready")
            ? text("page", "%s/%s · %s 单", requestedPage + 1, selection.page.pages(), selection.page.total())
            : Component.literal("—");
        clippedText(graphics, pageText, left + 59, top + layout.navigationTop() + 4, imageWidth - 171);
        if (selection.page != null && selection.page.status().equals("ready") && selection.page.rows().isEmpty())
            clippedText(graphics, text("empty", "当前网络没有可管理的戴森 CPU 多订单。"),
                left + 3, top + layout.listTop() + 5, imageWidth - 30);
        int detailTop = top + layout.detailTop() + 3;
        // The scissor keeps detail text inside the panel, and finally always turns it off so later
        // drawing is not clipped.
        graphics.enableScissor(left + 3, detailTop, left + imageWidth - 32, top + layout.detailBottom() - 2);
        try {
            // Lines are spaced lineHeight + 2 apart, the same spacing the tooltip hit test uses.
            for (int line = 0; line < layout.detailRows() && detailScroll + line < detailLines.size(); line++)
                graphics.drawString(font, detailLines.get(detailScroll + line), left + 3,
                    detailTop + line * (font.lineHeight + 2), TEXT, false);
        } finally { graphics.disableScissor(); }
        scrollbar(graphics, left + imageWidth - 27, top + layout.detailTop() + 2,
            layout.detailBottom() - layout.detailTop() - 4, detailScroll, layout.detailRows(), detailLines.size());
        if (selection.page != null) scrollbar(graphics, left + imageWidth - 27, top + layout.listTop(), layout.listBottom() - layout.listTop(),
            listScroll, layout.visibleRows(), selection.page.rows().size());
        Component status = statusText(); clippedText(graphics, status, left, top + layout.statusTop(), imageWidth - 24);
        double localX = mouseX - getGuiLeft(); double localY = mouseY - top;
        if (layout.inDetails(localX, localY) && selection.selected() != null) {
            // The hovered line is the scroll offset plus the mouse row, floored at 0 so a pointer
            // above the first line maps to it.
            int line = detailScroll + Math.max(0, (mouseY - detailTop) / (font.lineHeight + 2));
            if (line < detailTooltips.size()) showTooltip(graphics, mouseX, mouseY, List.of(detailTooltips.get(line)));
        } else if (layout.inList(localX, localY)) {
            // The row slot is the y offset inside the list divided by the row height; visibleRow
            // then applies listScroll.
            CpuOrderPage.Row row = visibleRow((int)(localY - layout.listTop()) / layout.rowHeight());
            if (row != null) showTooltip(graphics, mouseX, mouseY, CpuOrderUiText.rowDetails(row));
        } else if (localX >= 12 && localX < imageWidth - 12
            && localY >= layout.statusTop() && localY < layout.statusTop() + font.lineHeight) {
            showTooltip(graphics, mouseX, mouseY, List.of(status));
        } else if (localX >= 71 && localX < imageWidth - 100
            && localY >= layout.navigationTop() && localY < layout.navigationTop() + 18) {
            showTooltip(graphics, mouseX, mouseY, List.of(pageText));
        }
    }

    private void showTooltip(GuiGraphics graphics, int mouseX, int mouseY, List<Component> lines) {
        // Lines are wrapped by AE2ExactAmountTooltip against the full screen width before drawing.
        drawTooltip(graphics, mouseX, mouseY, AE2ExactAmountTooltip.wrapLines(lines, font, width));
    }

    private void clippedText(GuiGraphics graphics, Component text, int left, int top, int width) {
        graphics.enableScissor(left, top, left + width, top + font.lineHeight);
        try { graphics.drawString(font, text, left, top, TEXT, false); } finally { graphics.disableScissor(); }
    }
    private static void scrollbar(GuiGraphics graphics, int left, int top, int height, int offset, int visible, int total) {
        // Nothing is drawn when everything fits, which also keeps total - visible from being zero
        // below.
        if (total <= visible) return; graphics.fill(left, top, left + 3, top + height, 0xFFBBBBBB);
        // Thumb height scales with the visible share, at least 5 pixels; example: height 60,
        // visible 5, total 20 gives thumb 15, and offset 15 puts it at top + 45.
        int thumb = Math.max(5, height * visible / total), y = top + (height - thumb) * offset / (total - visible);
        graphics.fill(left, y, left + 3, y + thumb, 0xFF555555);
    }

    @Override public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // A positive scroll (wheel up) moves one line back, a negative one moves one line forward.
        int direction = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0; double localX = x - getGuiLeft(); double localY = y - getGuiTop();
        if (layout.inDetails(localX, localY)) detailScroll = Math.clamp(detailScroll + direction, 0, Math.max(0, detailLines.size() - layout.detailRows()));
        else if (layout.inList(localX, localY) && selection.page != null) { listScroll = Math.clamp(listScroll + direction, 0, Math.max(0, selection.page.rows().size() - layout.visibleRows())); updateButtons(); }
        else return super.mouseScrolled(x, y, scrollX, scrollY);
        return true;
    }

    private Component statusText() {
        if (selection.awaitingAction) return text("sending", "正在处理所选 CPU 订单，请等待响应。");
        if (selection.awaitingPage || refreshAfterAction) return text("loading", "正在获取当前网络的戴森 CPU 多订单。");
        // A non-ready page status takes priority over the last action message.
        String status = selection.page != null && !selection.page.status().equals("ready") ? selection.page.status() : actionMessage;
        return switch (status) {
            case "updated" -> text("updated", "所选 CPU 订单已更新；后续操作请重新选择。");
            case "stale_order" -> text("stale_order", "订单或网络已变化，请刷新后重新选择。");
            case "network" -> text("network", "网络不可访问或没有操作权限；请刷新。");
            case "busy" -> text("busy", "操作过快，请稍后刷新并重新选择。");
            case "limit" -> text("limit", "CPU 订单超过显示预算；本页未显示完整列表，请稍后刷新。");
            case "timeout" -> text("timeout", "尚未收到响应；请刷新核对订单，勿重复操作。");
            case "invalid" -> text("invalid", "CPU 订单数据无效，请刷新。");
            // The default covers an empty message and any status not named above.
            default -> text("select", "选择一单查看完整产品、CPU、数量及可用操作。");
        };
    }
    private static Component text(String id, String fallback, Object... arguments) {
        // Every label is looked up under one key prefix and falls back to the given text when no
        // translation exists.
        return Component.translatableWithFallback(
            "gui.dysoncubeproject.ae2.cpu_orders." + id, fallback, arguments);
    }
    private static final class OrderButton extends Button {
        OrderButton(int left, int top, int width, Component text, OnPress action) {
            // All plain buttons are 18 pixels tall, which matches the hover band used for the
            // navigation tooltip.
            super(left, top, width, 18, text, action, DEFAULT_NARRATION);
        }
        @Override public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            // Disabled buttons are darker, hovered or focused ones lighter, and the rest use the
            // default grey.
            int fill = !active ? 0xFFC3C3C3 : isHoveredOrFocused() ? 0xFFE8E8F0 : 0xFFD6D6D6;
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF555555);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, fill);
            renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(), getX() + 3, getY(),
                getX() + getWidth() - 3, getY() + getHeight(), active ? TEXT : 0x777777);
        }
    }
    private final class OrderRowButton extends Button {
        private final int slot;
        OrderRowButton(int slot, int left, int top, int width, int height) {
            // Clicks call the enclosing screen's select, which is why this class is not static.
            super(left, top, width, height, Component.empty(), button -> select(slot), DEFAULT_NARRATION);
            this.slot = slot;
        }
        @Override public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            CpuOrderPage.Row row = visibleRow(slot); if (row == null) return;
            // Selection is matched by CPU and order id, not by slot, so the highlight follows the
            // order when the list scrolls.
            boolean selected = row.cpu().equals(selection.selectedCpu) && row.id().equals(selection.selectedId);
            int fill = selected ? 0xFFBED3E5 : isHoveredOrFocused() ? 0xFFE5E5ED : 0xFFD6D6D6;
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF777777);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, fill);
            renderScrollingString(graphics, font, getMessage(), getX() + 4, getY() + 1, getX() + getWidth() - 4,
                getY() + 1 + font.lineHeight, TEXT);
            // The second text line combines CPU name, amount and coloured state into one
            // translatable summary.
            Component summary = text("row", "CPU：%s · 数量：%s · %s",
                Component.literal(row.cpuName()), Component.literal(row.amount()), stateText(row));
            renderScrollingString(graphics, font, summary, getX() + 4, getY() + font.lineHeight + 3,
                getX() + getWidth() - 4, getY() + font.lineHeight * 2 + 3, TEXT);
        }
    }
}
