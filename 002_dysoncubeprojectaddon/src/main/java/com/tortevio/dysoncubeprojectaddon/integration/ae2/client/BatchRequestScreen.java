/*
 * Client sub-screen of the terminal that lets the player enter a quantity for one selected network
 * item, fetch a paged, read-only material plan from the server and then submit the request. Each
 * edit makes a new preview id and resets the plan; containerTick then throttles requests through
 * sendPreview, accepts only replies that match the current id, output, amount and page, and
 * re-fetches plans that go stale. Submitting locks the screen until the menu reports a new action
 * status or 100 ticks pass. Rendering, tooltips and scrolling all read the shared preview,
 * materialKeys and detailLines state.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEItemKey;
import appeng.client.gui.AESubScreen;
import appeng.client.gui.style.BackgroundGenerator;
import appeng.menu.me.common.GridInventoryEntry;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.BatchItemIdentity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.BatchPlanPreview;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchQuantityInput;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Requires a selected entry whose key is an AEItemKey that BatchItemIdentity accepts. The
 * constructor throws IllegalArgumentException otherwise.
 */
final class BatchRequestScreen extends AESubScreen<DysonAETerminalMenu, DysonAETerminalScreen> {
    private static final int TEXT = 0x303030;
    private final AEItemKey output;

    private EditBox amount;
    private Button submit;
    private Button refresh;
    private Button previousPage;
    private Button nextPage;
    private Button manageOrders;
    private BatchRequestLayout layout;
    private BatchPlanPreview.Response preview;
    /**
     * Parallel to preview.rows(), so a row index also picks its key. Entries may be null and are
     * checked before drawing.
     */
    private List<AEItemKey> materialKeys = List.of();
    private List<FormattedCharSequence> detailLines = List.of();
    /**
     * Sent with each preview request and compared with each reply's id. Replacing it in
     * changedAmount makes replies to older amounts fail that check.
     */
    private String previewId = UUID.randomUUID().toString();
    /**
     * Last raw plan string read from the menu, so a reply is decoded only once per change.
     */
    private String lastJson = "";
    /**
     * Snapshot of the menu's action status taken at submit time. A later different, non-blank
     * value counts as this request's result.
     */
    private String previousActionResult = "";
    private String status = "calculating";
    private int ticks;
    private int lastEditTick;
    /**
     * Starts at -100 so the first sendPreview is not blocked by the 10-tick send throttle.
     */
    private int lastSendTick = -100;
    private int receivedTick;
    private int requestedPage;
    private int selectedMaterial;
    private int gridScroll;
    private int detailScroll;
    private int actionSendTick;
    /**
     * True while a preview request is in flight. Paging and submitting are disabled meanwhile, and
     * the status line shows calculating.
     */
    private boolean awaiting;
    private boolean submitted;
    private boolean waitingForAction;
    private boolean validAmount;

    BatchRequestScreen(DysonAETerminalScreen parent, GridInventoryEntry selected) {
        super(parent, "/screens/dysoncubeproject_batch_request.json");
        if (!(selected != null && selected.getWhat() instanceof AEItemKey item)
                || !BatchItemIdentity.isSupportedOutput(item))
            throw new IllegalArgumentException("batch requests require a safe selected network item");
        output = item;
    }

    @Override
    protected void init() {
        // The fitted size is stored in imageWidth and imageHeight before super.init() so the base
        // setup uses it. All widget positions below are offsets from the resulting gui origin.
        layout = BatchRequestLayout.fit(width, height);
        imageWidth = layout.width();
        imageHeight = layout.height();
        super.init();
        // On a re-init the old box still exists, so the typed value carries over; the first init
        // starts from "1".
        String previousAmount = amount == null ? "1" : amount.getValue();
        int left = getGuiLeft() + 12, top = getGuiTop(), w = imageWidth - 24;
        amount = new EditBox(font, left + 3, top + 61, w - 82, 12,
                text("amount", "本次数量"));
        amount.setBordered(false);
        amount.setMaxLength(BatchQuantityInput.MAX_LENGTH);
        amount.setHint(Component.literal("64 / 1e10000"));
        amount.setTooltip(Tooltip.create(text("amount_help",
                "正整数或科学计数：64 / 1e100 / 1e10000 / 1e(1e11)")));
        amount.setValue(previousAmount);
        addRenderableWidget(amount);
        refresh = button(left + w - 72, top + 57, 72, 20, "refresh", "刷新计划",
                button -> refreshPlan());
        previousPage = button(left + w - 56, top + 80, 18, 12, "previous", "<", button -> page(-1));
        nextPage = button(left + w - 18, top + 80, 18, 12, "next", ">", button -> page(1));
        manageOrders = button(left, top + layout.recoveryTop(), w, 18, "manage_orders",
                "管理当前终端订单", button -> switchToScreen(
                        new BatchOrdersScreen(getParent())));
        // Splits the row between submit and back with a 6px gap. For example, w = 200 gives half =
        // 97 and a back button of 200 - 97 - 6 = 97.
        int half = (w - 6) / 2;
        submit = button(left, top + layout.actionsTop(), half, 18, "submit", "提交戴森请求",
                button -> submit());
        button(left + half + 6, top + layout.actionsTop(), w - half - 6, 18, "back", "返回终端",
                button -> returnToParent());
        // The responder is attached only after setValue, so restoring the previous amount on
        // re-init does not throw away the current preview.
        amount.setResponder(value -> changedAmount());
        validateAmount();
        updateDetails();
        updateButtons();
        setInitialFocus(amount);
    }

    private Button button(int x, int y, int w, int h, String key, String fallback,
            Button.OnPress press) {
        return addRenderableWidget(
                new RequestButton(x, y, w, h, text(key, fallback), press));
    }

    /**
     * Clears every piece of plan state and records lastEditTick. containerTick then waits 10 ticks
     * after the last keystroke before asking the server for a new plan.
     */
    private void changedAmount() {
        previewId = UUID.randomUUID().toString();
        preview = null; materialKeys = List.of(); detailLines = List.of();
        gridScroll = 0; detailScroll = 0; requestedPage = 0;
        awaiting = false; submitted = false; lastEditTick = ticks;
        status = "calculating"; validateAmount(); updateButtons();
    }

    /**
     * An amount is valid only when parse and the output token both succeed. Either throwing
     * IllegalArgumentException marks it invalid and turns the text the error colour.
     */
    private void validateAmount() {
        try {
            BatchQuantityInput.parse(amount.getValue());
            BatchItemIdentity.token(output);
            validAmount = true;
        } catch (IllegalArgumentException ignored) {
            validAmount = false;
        }
        amount.setTextColor(validAmount ? TEXT : 0xa02020);
    }

    /**
     * Backdates lastEditTick by exactly 10, so the next debounce check in containerTick already
     * passes. The new request then waits only for the send throttle.
     */
    private void refreshPlan() {
        changedAmount();
        lastEditTick = ticks - 10;
    }

    /**
     * Ignores the request if no plan is shown, a request is in flight, the order is submitted, the
     * target page is outside [0, pages), or fewer than 10 ticks passed since the last send.
     */
    private void page(int delta) {
        if (preview == null || awaiting || submitted || requestedPage + delta < 0
                || requestedPage + delta >= preview.pages()
                || ticks - lastSendTick < 10) return;
        requestedPage += delta;
        sendPreview();
    }

    /**
     * The single place that sends plan requests. It enforces a valid amount, no pending submit and
     * at least 10 ticks between sends.
     */
    private void sendPreview() {
        if (!validAmount || waitingForAction || ticks - lastSendTick < 10) return;
        awaiting = true;
        lastSendTick = ticks;
        menu.requestBatchPreview(output, amount.getValue(), previewId, requestedPage);
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Counts client ticks. Every debounce, retry and expiry below is measured in these.
        ticks++;
        String json = menu.batchPlanJson;
        if (!lastJson.equals(json)) {
            lastJson = json;
            BatchPlanPreview.Response response = BatchPlanPreview.decode(json);
            // A reply is used only if it belongs to the current preview id, output token, stripped
            // amount and requested page. A reply with no rows is accepted from any page, and its
            // page then becomes the requested page.
            if (!submitted && response != null && validAmount
                    && response.id().equals(previewId)
                    && response.output().equals(BatchItemIdentity.token(output).toString())
                    && response.amount().equals(amount.getValue().strip())
                    && (response.page() == requestedPage || response.rows().isEmpty())) {
                requestedPage = response.page();
                preview = response;
                materialKeys = response.rows().stream()
                        .map(BatchPlanPreview.Material::key).toList();
                // Selection and scroll reset because the new rows may be fewer than before.
                // updateDetails reads rows at selectedMaterial.
                selectedMaterial = 0; gridScroll = 0; detailScroll = 0;
                status = response.status(); receivedTick = ticks; awaiting = false;
                updateDetails();
                // A stale verdict discards this plan at once and queues a fresh request.
                if (status.equals("stale")) refreshPlan();
            }
        }
        // The public field is compared with the snapshot to detect a change, and the getter must
        // also be non-blank before the result replaces the submitting status.
        if (waitingForAction && !previousActionResult.equals(menu.batchActionStatus)
                && !menu.getBatchActionStatus().isBlank()) {
            status = menu.getBatchActionStatus(); waitingForAction = false;
        }
        // If no result arrives within 100 ticks of submitting, the status falls back to network
        // and the screen unlocks.
        if (waitingForAction && ticks - actionSendTick >= 100) {
            status = "network"; waitingForAction = false;
        }
        // Runs only after 10 ticks without edits. A plan older than 80 ticks is dropped and
        // re-fetched, matching the 80-tick window in which submit stays active. A request is
        // resent when there is no plan, when the server said busy, or when a reply is 40 ticks
        // overdue. For example, a send at tick 50 with no answer is retried at tick 90.
        if (!submitted && validAmount && ticks - lastEditTick >= 10) {
            if (!awaiting && preview != null && ticks - receivedTick >= 80) refreshPlan();
            if ((!awaiting && (preview == null || status.equals("busy")))
                    || awaiting && ticks - lastSendTick >= 40)
                sendPreview();
        }
        updateButtons();
    }

    private void updateButtons() {
        // Widgets exist only after init; changedAmount can run before that.
        if (submit == null) return;
        submit.active = validAmount && !submitted && !awaiting
                && preview != null && preview.status().equals("ready")
                && ticks - receivedTick <= 80;
        amount.setEditable(!waitingForAction);
        refresh.active = validAmount && !waitingForAction && ticks - lastSendTick >= 10;
        previousPage.active = !awaiting && preview != null && requestedPage > 0;
        nextPage.active = !awaiting && preview != null && requestedPage + 1 < preview.pages();
        manageOrders.active = !waitingForAction;
    }

    /**
     * Validity and button state are recomputed first, so Enter or an outdated active flag cannot
     * send an unchecked or expired plan.
     */
    private void submit() {
        validateAmount();
        updateButtons();
        if (!submit.active) return;
        // The status snapshot is taken before the packet is sent, so a quick reply is still seen
        // as a change.
        beginAction();
        menu.sendBatchRequest(output, amount.getValue(), previewId);
        updateButtons();
    }

    private void beginAction() {
        submitted = true; waitingForAction = true; awaiting = false;
        actionSendTick = ticks; previousActionResult = menu.batchActionStatus;
        status = "submitting";
    }

    @Override
    public void onClose() {
        returnToParent();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter only submits when the submit button is active. Otherwise the key goes to the base
        // screen and the focused box.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && submit.active) {
            submit();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void drawBG(GuiGraphics graphics, int left, int top, int mouseX, int mouseY,
            float partialTick) {
        BackgroundGenerator.draw(imageWidth, imageHeight, graphics, left, top);
        // Inset frames drawn behind the output row, the amount box and the detail panel. Their
        // offsets match the widgets and text placed in init and render.
        inset(graphics, left + 12, top + 24, imageWidth - 24, 20);
        inset(graphics, left + 12, top + 57, imageWidth - 102, 20);
        inset(graphics, left + 11, top + layout.detailTop() - 1, imageWidth - 22,
                layout.detailBottom() - layout.detailTop() + 2);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = getGuiLeft() + 12, top = getGuiTop();
        graphics.drawString(font, text("title", "戴森合成请求"), left, top + 8, TEXT, false);
        AEKeyRendering.drawInGui(minecraft, graphics, left + 2, top + 26, output);
        clippedName(graphics, output, left + 24, top + 30, imageWidth - 50);
        graphics.drawString(font, text("amount", "本次数量"), left, top + 47, TEXT, false);
        graphics.drawString(font, text("materials", "材料计划（只读）"), left, top + 81, TEXT,
                false);
        if (preview != null) {
            graphics.drawCenteredString(font, (requestedPage + 1) + "/" + preview.pages(),
                    left + imageWidth - 61, top + 81, TEXT);
        }
        // Hovering a cell also selects it, so the detail panel follows the mouse and starts again
        // at its top line.
        int hovered = renderMaterials(graphics, mouseX, mouseY);
        if (hovered >= 0 && hovered != selectedMaterial) {
            selectedMaterial = hovered;
            detailScroll = 0;
            updateDetails();
        }
        if (preview != null && !preview.rows().isEmpty() && selectedMaterial < materialKeys.size()) {
            AEItemKey selectedKey = materialKeys.get(selectedMaterial);
            if (selectedKey != null) clippedName(graphics, selectedKey, left + 3,
                    top + layout.detailTop() + 2, imageWidth - 30);
        }
        int detailTextTop = top + layout.detailTop() + 14, detailBottom = top + layout.detailBottom();
        // Detail text is clipped to the panel. The loop also stops at the first line that would
        // cross the bottom edge. Each line takes lineHeight + 1 pixels, so 9-pixel text advances
        // 10 per line.
        graphics.enableScissor(left + 2, detailTextTop, left + imageWidth - 26, detailBottom);
        for (int index = detailScroll; index < detailLines.size(); index++) {
            int y = detailTextTop + (index - detailScroll) * (font.lineHeight + 1);
            if (y + font.lineHeight > detailBottom) break;
            graphics.drawString(font, detailLines.get(index), left + 3, y, TEXT, false);
        }
        graphics.disableScissor();
        // An invalid amount and an in-flight request override the stored status.
        Component statusComponent = !validAmount ? statusText("invalid")
                : awaiting ? statusText("calculating") : statusText(status);
        graphics.drawString(font, statusComponent, left, top + layout.statusTop(), TEXT, false);
        // Tooltip priority: the output row first, then a hovered grid cell, then the detail panel,
        // which shows the selected material.
        if (mouseY >= top + 24 && mouseY < top + 44
                && mouseX >= left && mouseX < left + imageWidth - 24) {
            drawTooltip(graphics, mouseX, mouseY, itemTooltip(output));
        } else if (hovered >= 0) {
            drawTooltip(graphics, mouseX, mouseY, materialTooltip(hovered));
        } else if (mouseY >= top + layout.detailTop() && mouseY <= detailBottom
                && mouseX >= left && mouseX < left + imageWidth - 24
                && preview != null && !preview.rows().isEmpty()) {
            drawTooltip(graphics, mouseX, mouseY, materialTooltip(selectedMaterial));
        }
    }

    /**
     * Draws every cell of the visible window, including empty ones. The window starts at
     * gridScroll * columns; with 9 columns and gridScroll 2 the first index is 18. Returns the
     * hovered row index, or -1.
     */
    private int renderMaterials(GuiGraphics graphics, int mouseX, int mouseY) {
        int hovered = -1, left = getGuiLeft() + 12, top = getGuiTop() + layout.gridTop(),
                first = gridScroll * layout.columns();
        for (int cell = 0; cell < layout.columns() * layout.gridRows(); cell++) {
            int index = first + cell, x = left + (cell % layout.columns()) * 18,
                    y = top + (cell / layout.columns()) * 18;
            inset(graphics, x, y, 18, 18);
            if (preview == null || index >= preview.rows().size()) continue;
            BatchPlanPreview.Material material = preview.rows().get(index);
            AEItemKey itemKey = materialKeys.get(index);
            if (itemKey != null) AEKeyRendering.drawInGui(minecraft, graphics, x + 1, y + 1, itemKey);
            // Amounts are strings, so they are tested against "0" rather than compared as numbers.
            // A nonzero missing amount takes priority over a nonzero craftable amount; otherwise
            // the third colour is used.
            int dot = !material.missing().equals("0") ? 0xFFB72F2F
                    : !material.craftable().equals("0") ? 0xFF3977A8 : 0xFF477C43;
            graphics.fill(x + 13, y + 13, x + 17, y + 17, dot);
            if (index == selectedMaterial) graphics.renderOutline(x, y, 18, 18, 0xFF335C88);
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) hovered = index;
        }
        return hovered;
    }

    /**
     * Builds the wrapped lines for the selected material: a full compression level line for
     * CompressedItem keys, then the four amount lines. Each is split to imageWidth - 34 pixels.
     */
    private void updateDetails() {
        if (preview == null || preview.rows().isEmpty()) {
            detailLines = List.of();
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        AEItemKey selectedKey = materialKeys.get(selectedMaterial);
        if (selectedKey != null && selectedKey.getItem() instanceof CompressedItem)
            lines.addAll(font.split(compressionLevel(selectedKey), imageWidth - 34));
        for (Component line : amounts(preview.rows().get(selectedMaterial)))
            lines.addAll(font.split(line, imageWidth - 34));
        detailLines = List.copyOf(lines);
    }

    /**
     * Item tooltip lines, then the four plan amounts, then a hint that previewing does not consume
     * materials. The caller must pass an index within the current rows.
     */
    private List<Component> materialTooltip(int index) {
        List<Component> lines = new ArrayList<>();
        AEItemKey itemKey = materialKeys.get(index);
        if (itemKey != null) lines.addAll(itemTooltip(itemKey));
        lines.addAll(amounts(preview.rows().get(index)));
        lines.add(text("scroll_hint", "滚轮浏览材料与计划详情；预览不会扣料。"));
        return lines;
    }

    private static List<Component> itemTooltip(AEItemKey itemKey) {
        List<Component> lines = new ArrayList<>(AEKeyRendering.getTooltip(itemKey));
        if (itemKey.getItem() instanceof CompressedItem) {
            Component level = compressionLevel(itemKey);
            lines.add(level);
        }
        return lines;
    }

    private static Component compressionLevel(AEItemKey itemKey) {
        return text("compression_level", "完整压缩等级：%s",
                CompressedItem.getLevel(itemKey.toStack()).toString());
    }

    /**
     * Needed, available, missing and craftable, in that fixed order, each inserted into its
     * translated line as a string.
     */
    private static List<Component> amounts(BatchPlanPreview.Material material) {
        return List.of(text("needed", "本次需要：%s", material.needed()),
                text("available", "当前可用：%s", material.available()),
                text("missing", "仍然缺少：%s", material.missing()),
                text("craftable", "计划合成：%s", material.craftable()));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (preview == null || x < getGuiLeft() + 12
                || x >= getGuiLeft() + imageWidth - 12) {
            return super.mouseScrolled(x, y, horizontal, vertical);
        }
        // Wheel up (positive vertical) maps to -1 and scrolls toward earlier rows or lines. Zero
        // leaves everything unchanged.
        int direction = vertical > 0 ? -1 : vertical < 0 ? 1 : 0;
        double localY = y - getGuiTop();
        if (localY >= layout.gridTop() && localY < layout.detailTop()) {
            // Largest grid scroll is the rows needed, ceil(size / columns), minus the visible
            // rows, and never below 0. For example, 30 materials, 9 columns and 3 visible rows
            // give 4 - 3 = 1. Scrolling past either end turns to the previous or next page
            // instead.
            int rows = Math.max(0, (preview.rows().size() + layout.columns() - 1)
                    / layout.columns() - layout.gridRows());
            int next = Math.clamp(gridScroll + direction, 0, rows);
            if (next != gridScroll) gridScroll = next;
            else if (direction != 0) page(direction);
            return true;
        }
        if (localY >= layout.detailTop() && localY < layout.detailBottom()) {
            // Visible line count is the panel height minus the 14px header, divided by the line
            // step, and at least 1. A 64px panel with 9px text gives 5 lines, so the scroll range
            // is 0 to size - 5.
            int visible = Math.max(1, (layout.detailBottom() - layout.detailTop() - 14)
                    / (font.lineHeight + 1));
            detailScroll = Math.clamp(detailScroll + direction, 0,
                    Math.max(0, detailLines.size() - visible));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * Clips the item name to the given width and one line of height.
     */
    private void clippedName(GuiGraphics graphics, AEItemKey itemKey, int x, int y, int width) {
        graphics.enableScissor(x, y, x + width, y + font.lineHeight);
        graphics.drawString(font, itemKey.toStack().getHoverName(), x, y, TEXT, false);
        graphics.disableScissor();
    }

    /**
     * Draws an outer fill and an inset inner fill, then lines along the top and left edges and
     * along the bottom and right edges.
     */
    private static void inset(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xFF8B8B8B);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFE7E7E7);
        graphics.hLine(x, x + w - 1, y, 0xFF555555);
        graphics.vLine(x, y, y + h - 1, 0xFF555555);
        graphics.hLine(x + 1, x + w - 1, y + h - 1, 0xFFFFFFFF);
        graphics.vLine(x + w - 1, y + 1, y + h - 1, 0xFFFFFFFF);
    }

    /**
     * Every label uses a translation key under gui.dysoncubeproject.ae2.batchplan with an inline
     * fallback. Args fill the fallback's %s.
     */
    private static Component text(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(
                "gui.dysoncubeproject.ae2.batchplan." + key, fallback, args);
    }

    /**
     * Maps server status codes to messages. invalid and unknown_item share one message. Any other
     * code, calculating included, shows the calculating message.
     */
    private static Component statusText(String status) {
        return switch (status) {
            case "ready" -> text("ready", "计划就绪；提交时重新校验");
            case "inputs" -> text("inputs", "材料不足；查看红色材料格");
            case "units" -> text("units", "网络缺少戴森合成与并行组件");
            case "power" -> text("power", "网络能源不足");
            case "network" -> text("network", "网络不可访问或无操作权限");
            case "recipe" -> text("recipe", "没有安全可用的合成样板");
            case "busy" -> text("busy", "请求过快，稍后重试");
            case "stale" -> text("stale", "预览已过期，请刷新计划");
            case "submitting" -> text("submitting", "正在提交服务端请求");
            case "committed" -> text("committed", "已完成，产物已存入网络");
            case "pending" -> text("pending", "产物等待交付，可继续交付");
            case "refund_pending" -> text("refund_pending", "原料等待退回网络");
            case "refunded" -> text("refunded", "请求已取消，原料已退回");
            case "review" -> text("review_status", "异常订单需要人工核对");
            case "review_resolved" -> text("review_resolved", "已确认人工核对");
            case "no_pending" -> text("no_pending", "没有待恢复订单");
            case "invalid", "unknown_item" -> text("invalid", "物品或数量无效");
            default -> text("calculating", "正在获取服务端材料计划");
        };
    }

    /**
     * Button with custom drawing. Inactive buttons get their own background and text colour.
     * Labels wider than the button scroll inside a 3px margin.
     */
    private static final class RequestButton extends Button {
        private RequestButton(int x, int y, int w, int h, Component message,
                OnPress press) {
            super(x, y, w, h, message, press, DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int back = !active ? 0xFFC3C3C3 : isHoveredOrFocused() ? 0xFFE8E8F0 : 0xFFD6D6D6;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF555555);
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, back);
            graphics.hLine(getX() + 1, getX() + width - 2, getY() + 1, 0xFFFFFFFF);
            Font font = Minecraft.getInstance().font;
            renderScrollingString(graphics, font, getMessage(), getX() + 3, getY(),
                    getX() + width - 3, getY() + height, active ? TEXT : 0x777777);
        }
    }
}
