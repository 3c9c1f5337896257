/*
 * Client-side screen where the player types a batch quantity for one output item, asks the menu
 * for a paged material preview, and shows that preview as an icon grid with a scrollable detail
 * pane and a submit button. Each tick, func_73876_c polls menu.workbenchPreview() and accepts a
 * result only when its serial matches the one returned by the latest send. It then enables or
 * disables the buttons from shared timing fields (tick, editedAt, sentAt, submittedAt). Editing
 * the amount goes through changedAmount, which drops the old preview so that the tick loop
 * requests a fresh page after a short delay. Rendering reads the accepted preview and the
 * detailLines that updateDetails builds for the selected row.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.storage.data.IAEItemStack;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchQuantityInput;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
final class ClientDysonWorkbenchPreview extends GuiScreen {
    /**
     * Normal text colour; validateAmount switches the amount field to red when parsing fails.
     */
    private static final int TEXT = 0x303030;
    private final ClientDysonAETerminalGui parent;
    private final DysonAETerminalContainer menu;
    private final IAEItemStack output;
    /**
     * Token form of the output item, computed once and sent with every preview request.
     */
    private final String outputToken;
    private GuiTextField amount;
    private GuiButton previous;
    private GuiButton next;
    private GuiButton refresh;
    private GuiButton submit;
    private DysonWorkbenchPreview preview;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int columns;
    private int gridRows;
    /**
     * Number of grid rows scrolled past within the current page; clampScroll keeps it in range.
     */
    private int gridScroll;
    private int detailScroll;
    /**
     * Index into preview.rows whose details are shown; it is reset to 0 whenever a new preview
     * arrives or the amount changes.
     */
    private int selected;
    private final List<String> detailLines = new ArrayList<String>();
    /**
     * Counts update ticks since the screen opened; every delay below is a difference measured
     * against it.
     */
    private int tick;
    private int editedAt;
    /**
     * Starts at -100 so that tick - sentAt already exceeds the 10-tick throttle in send and the 40
     * and 80-tick resend delays, which keeps the first request from waiting on them.
     */
    private int sentAt = -100;
    /**
     * Serial returned by the last requestWorkbenchPreview call; only a preview carrying this
     * serial is accepted, and submit sends this serial back.
     */
    private int requestedSerial;
    private int requestedPage;
    /**
     * True between a send and its matching reply; while it is set, the page buttons and submit
     * stay disabled and the tick loop retries after 40 ticks.
     */
    private boolean pending;
    private boolean valid;
    /**
     * Set by the submit button and cleared only by changedAmount; while set, it blocks automatic
     * page requests so the submitted plan is not replaced.
     */
    private boolean submitted;
    private int submittedAt;

    ClientDysonWorkbenchPreview(ClientDysonAETerminalGui parent, DysonAETerminalContainer menu,
                                IAEItemStack output) {
        this.parent = parent;
        this.menu = menu;
        this.output = output;
        outputToken = DysonWorkbenchItem.token(output);
    }

    /**
     * Centres the panel with a 6-pixel margin on each side, capped at 320x272. Grid columns come
     * from the inner width: a 320-wide panel gives inner 296, and 296 / 18 = 16 columns. Panels at
     * least 250 tall get two grid rows. This runs again on resize, so the typed amount is carried
     * over from the old field (default "1") before the buttons are rebuilt.
     */
    @Override
    public void func_73866_w_() {
        panelWidth = Math.min(320, field_146294_l - 12);
        panelHeight = Math.min(272, field_146295_m - 12);
        left = (field_146294_l - panelWidth) / 2;
        top = (field_146295_m - panelHeight) / 2;
        int inner = panelWidth - 24;
        columns = Math.max(1, inner / 18);
        gridRows = panelHeight >= 250 ? 2 : 1;
        String previousAmount = amount == null ? "1" : amount.func_146179_b();
        amount = new GuiTextField(field_146289_q, left + 15, top + 61, inner - 82, 12);
        amount.func_146185_a(false);
        amount.func_146203_f(BatchQuantityInput.MAX_LENGTH);
        amount.func_146180_a(previousAmount);
        amount.func_146195_b(true);
        // Button ids 1 to 6 are matched in func_146284_a: ids 4 and 6 by number, the rest by field
        // reference.
        refresh = button(1, panelWidth - 84, 57, 72, 20, "refresh");
        previous = button(2, panelWidth - 68, 80, 18, 12, "previous");
        next = button(3, panelWidth - 30, 80, 18, 12, "next");
        button(4, 12, panelHeight - 48, inner, 18, "manage_orders");
        int buttonWidth = (inner - 6) / 2;
        submit = button(5, 12, panelHeight - 26, buttonWidth, 18, "submit");
        // Submit starts disabled; the tick loop enables it only once a ready preview is present.
        submit.field_146124_l = false;
        button(6, 18 + buttonWidth, panelHeight - 26, inner - buttonWidth - 6, 18, "back");
        // Clamped again because the column count may have changed with the new width.
        clampScroll();
        validateAmount();
        Keyboard.enableRepeatEvents(true);
    }

    /**
     * Places a button relative to the panel corner, labels it through the batchplan translation
     * prefix and adds it to the screen's button list.
     */
    private GuiButton button(int id, int x, int y, int width, int height, String key) {
        GuiButton button = new ClientDysonWorkbenchButton(id, left + x, top + y, width, height,
                                                          label(key), true);
        field_146292_n.add(button);
        return button;
    }

    /**
     * Submit checks its enabled flag again, marks the screen submitted and sends the serial of the
     * preview on screen. Refresh acts like an amount edit and discards the preview. Previous and
     * next request the neighbouring page of the current preview.
     */
    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 6) {
            returnToTerminal();
        } else if (button.field_146127_k == 4) {
            field_146297_k.func_147108_a(new ClientDysonWorkbenchOrders(parent, menu));
        } else if (button == submit && button.field_146124_l) {
            submitted = true;
            submittedAt = tick;
            submit.field_146124_l = false;
            menu.submitPreview(requestedSerial);
        } else if (button == refresh) {
            changedAmount();
        } else if (button == previous && preview != null) {
            send(preview.page - 1);
        } else if (button == next && preview != null) {
            send(preview.page + 1);
        }
    }

    @Override
    public void func_73876_c() {
        // Closes the screen outright when the player's open container is no longer this menu.
        if (field_146297_k.field_71439_g.field_71070_bA != menu) {
            field_146297_k.func_147108_a(null);
            return;
        }
        tick++;
        amount.func_146178_a();
        DysonWorkbenchPreview current = menu.workbenchPreview();
        // Replies are matched by serial, so a late answer to an older request cannot overwrite a
        // newer one; a new preview also resets scrolling and selection.
        if (pending && current != null && current.serial == requestedSerial) {
            preview = current;
            pending = false;
            gridScroll = 0;
            detailScroll = 0;
            selected = 0;
            updateDetails();
        }
        // When the menu reports busy after a submit, changedAmount clears the submitted state and
        // the preview, so a new preview gets requested.
        if (submitted && "busy".equals(menu.workbenchStatus())) {
            changedAmount();
        }
        // Automatic requests wait 10 ticks after the last edit, so an edit at tick 20 first allows
        // one at tick 30. With nothing pending, a request fires when there is no preview, the
        // preview status is busy, or 80 ticks have passed since the last send. With a request
        // pending, the same page is resent after 40 ticks.
        boolean delayElapsed = tick - editedAt >= 10;
        boolean pageRequest = delayElapsed && !submitted &&
                (!pending && (preview == null || "busy".equals(preview.status) ||
                tick - sentAt >= 80) || pending && tick - sentAt >= 40);
        if (valid && !submitted && pageRequest) {
            send(pending ? requestedPage : preview == null ? 0 : preview.page);
        }
        // Refresh follows the 10-tick send throttle. After a submit, it unlocks once the menu
        // reports a non-empty status or 100 ticks have passed. The page buttons reuse this result
        // and also check the page bounds.
        refresh.field_146124_l = valid && tick - sentAt >= 10 && (!submitted ||
                !menu.workbenchStatus().isEmpty() || tick - submittedAt >= 100);
        previous.field_146124_l = !submitted && refresh.field_146124_l && !pending &&
                preview != null && preview.page > 0;
        next.field_146124_l = !submitted && refresh.field_146124_l && !pending &&
                preview != null && preview.page + 1 < preview.pages;
        submit.field_146124_l = !submitted && valid && !pending && preview != null &&
                "ready".equals(preview.status);
    }

    /**
     * Ignores invalid amounts and allows at most one request per 10 ticks; the returned serial
     * becomes the one the tick loop waits for.
     */
    private void send(int page) {
        if (!valid || tick - sentAt < 10) {
            return;
        }
        sentAt = tick;
        pending = true;
        requestedPage = page;
        requestedSerial = menu.requestWorkbenchPreview(outputToken, amount.func_146179_b(), page);
    }

    /**
     * Drops everything derived from the old amount, including the submission, and records editedAt
     * so the tick loop waits 10 ticks before requesting again.
     */
    private void changedAmount() {
        preview = null;
        detailLines.clear();
        gridScroll = 0;
        detailScroll = 0;
        selected = 0;
        submitted = false;
        pending = false;
        editedAt = tick;
        validateAmount();
    }

    /**
     * Validity rests only on BatchQuantityInput.parse; any IllegalArgumentException marks the text
     * invalid and turns it red.
     */
    private void validateAmount() {
        try {
            BatchQuantityInput.parse(amount.func_146179_b());
            valid = true;
        } catch (IllegalArgumentException failure) {
            valid = false;
        }
        amount.func_146193_g(valid ? TEXT : 0xA02020);
    }

    @Override
    protected void func_73869_a(char character, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            returnToTerminal();
            return;
        }
        String before = amount.func_146179_b();
        if ((!submitted || refresh.field_146124_l) &&
                amount.func_146201_a(character, key) && !before.equals(amount.func_146179_b())) {
            changedAmount();
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        amount.func_146192_a(mouseX, mouseY, button);
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        // Converts the raw mouse position to scaled screen coordinates; the Y axis is flipped.
        int wheel = Integer.signum(Mouse.getEventDWheel());
        int mouseX = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int mouseY = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        if (wheel == 0 || preview == null || mouseX < left + 12 || mouseX >= left + panelWidth - 12) {
            return;
        }
        // Over the grid, the wheel scrolls rows. When the grid cannot move any further, it turns
        // the page instead: wheel up (+1) gives page - 1. This happens only if that page exists
        // and nothing is pending or submitted.
        if (mouseY >= top + 94 && mouseY < top + detailTop()) {
            int before = gridScroll;
            gridScroll -= wheel;
            clampScroll();
            if (before == gridScroll && !submitted && !pending) {
                int page = preview.page - wheel;
                if (page >= 0 && page < preview.pages) {
                    send(page);
                }
            }
        } else if (mouseY >= top + detailTop() && mouseY < top + detailBottom()) {
            // Keeps the detail scroll between 0 and the number of lines that do not fit.
            int hidden = Math.max(0, detailLines.size() - visibleDetailLines());
            detailScroll = Math.max(0, Math.min(hidden, detailScroll - wheel));
        }
    }

    private void clampScroll() {
        // The row count rounds up: 20 materials in 16 columns make 2 rows, and with 2 visible grid
        // rows the maximum scroll is 0.
        int rows = preview == null ? 0 : (preview.rows.size() + columns - 1) / columns;
        int maximum = Math.max(0, rows - gridRows);
        gridScroll = Math.max(0, Math.min(maximum, gridScroll));
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Draws the framed panel, then the amount field and buttons, then the grid. Hovering a
        // grid cell also changes the selection, which rebuilds the detail pane.
        func_146276_q_();
        func_73734_a(left, top, left + panelWidth, top + panelHeight, 0xFF413F54);
        func_73734_a(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 1, 0xFF878FA5);
        func_73734_a(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 3, 0xFFF2F2F2);
        func_73734_a(left + 2, top + 2, left + panelWidth - 2, top + panelHeight - 4, 0xFFCBCCD4);
        inset(left + 12, top + 24, panelWidth - 24, 20);
        inset(left + 12, top + 57, panelWidth - 102, 20);
        inset(left + 11, top + detailTop() - 1, panelWidth - 22, detailBottom() - detailTop() + 2);
        text(label("title"), left + 12, top + 8);
        icon(output.getItemStack(), left + 14, top + 26);
        text(field_146289_q.func_78269_a(output.getItemStack().func_82833_r(), panelWidth - 50),
             left + 36, top + 30);
        text(label("amount"), left + 12, top + 47);
        text(label("materials"), left + 12, top + 81);
        amount.func_146194_f();
        // Grey example text is drawn over the field only while it is empty.
        if (amount.func_146179_b().isEmpty() && !amount.func_146206_l()) {
            field_146289_q.func_78276_b("64 / 1e10000", left + 15, top + 61, 0xFF808080);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (preview != null) {
            String page = preview.page + 1 + "/" + preview.pages;
            text(page, left + panelWidth - 49 - field_146289_q.func_78256_a(page) / 2, top + 81);
        }
        int hovered = renderMaterials(mouseX, mouseY);
        if (hovered >= 0 && hovered != selected) {
            selected = hovered;
            detailScroll = 0;
            updateDetails();
        }
        if (preview != null && selected < preview.rows.size()) {
            DysonWorkbenchPreview.Material selectedMaterial = preview.rows.get(selected);
            IAEItemStack selectedStack = DysonWorkbenchItem.resolve(selectedMaterial.itemToken);
            if (selectedStack != null) {
                text(field_146289_q.func_78269_a(selectedStack.getItemStack().func_82833_r(),
                                                  panelWidth - 30), left + 15, top + detailTop() + 2);
            }
            for (int row = 0; row < visibleDetailLines() && detailScroll + row < detailLines.size(); row++) {
                text(detailLines.get(detailScroll + row), left + 15,
                     top + detailTop() + 14 + row * (field_146289_q.field_78288_b + 1));
            }
        }
        // The status line shows the menu's status after a submit (or "submitting" while that is
        // empty), "invalid" for a bad amount, "calculating" while waiting, and otherwise the
        // preview's own status.
        String menuStatus = menu.workbenchStatus();
        String status = submitted ? (menuStatus.isEmpty() ? "submitting" : menuStatus) :
                !valid ? "invalid" : !pending && preview != null ? preview.status : "calculating";
        text(field_146289_q.func_78269_a(label(status), panelWidth - 24),
             left + 12, top + panelHeight - 59);
        // The material tooltip appears for a hovered cell or, when the mouse is over the detail
        // pane, for the selected row.
        if (hovered >= 0 || preview != null && !preview.rows.isEmpty() && mouseX >= left + 12 &&
                mouseX < left + panelWidth - 12 && mouseY >= top + detailTop() &&
                mouseY < top + detailBottom()) {
            DysonWorkbenchPreview.Material material = preview.rows.get(hovered >= 0 ? hovered : selected);
            IAEItemStack itemStack = DysonWorkbenchItem.resolve(material.itemToken);
            List<String> lines = itemStack == null ? new ArrayList<String>() :
                    itemTooltip(itemStack.getItemStack());
            lines.addAll(amounts(material));
            lines.add(label("scroll_hint"));
            drawHoveringText(lines, mouseX, mouseY, field_146289_q);
        } else if (mouseX >= left + 12 && mouseX < left + panelWidth - 12 && mouseY >= top + 24 &&
                   mouseY < top + 44) {
            drawHoveringText(itemTooltip(output.getItemStack()), mouseX, mouseY, field_146289_q);
        } else if (mouseX >= left + 15 && mouseX < left + panelWidth - 94 && mouseY >= top + 61 &&
                   mouseY < top + 73) {
            drawHoveringText(Collections.singletonList(label("amount_help")), mouseX, mouseY,
                             field_146289_q);
        }
    }

    /**
     * Rebuilds detailLines for the selected row: the compression level if there is one, then the
     * four amounts, each wrapped to the panel width minus 34. It then pulls detailScroll back if
     * fewer lines now exist.
     */
    private void updateDetails() {
        detailLines.clear();
        if (preview == null || selected >= preview.rows.size()) {
            return;
        }
        DysonWorkbenchPreview.Material material = preview.rows.get(selected);
        IAEItemStack itemStack = DysonWorkbenchItem.resolve(material.itemToken);
        List<String> source = new ArrayList<String>();
        String level = itemStack == null ? null : compressionLevel(itemStack.getItemStack());
        if (level != null) {
            source.add(level);
        }
        source.addAll(amounts(material));
        for (String line : source) {
            for (Object wrapped : field_146289_q.func_78271_c(line, Math.max(1, panelWidth - 34))) {
                detailLines.add((String) wrapped);
            }
        }
        detailScroll = Math.min(detailScroll, Math.max(0, detailLines.size() - visibleDetailLines()));
    }

    /**
     * Vanilla tooltip lines, with the compression level appended for compressed items.
     */
    private List<String> itemTooltip(ItemStack stack) {
        List<String> lines = new ArrayList<String>();
        for (Object line : stack.func_82840_a(field_146297_k.field_71439_g,
                                              field_146297_k.field_71474_y.field_82882_x)) {
            lines.add((String) line);
        }
        String level = compressionLevel(stack);
        if (level != null) {
            lines.add(level);
        }
        return lines;
    }

    /**
     * Returns null for items that are not CompressedItem or have no level, so callers add no line
     * for them.
     */
    private static String compressionLevel(ItemStack stack) {
        if (!(stack.func_77973_b() instanceof CompressedItem)) {
            return null;
        }
        BigInteger level = CompressedItem.level(stack);
        return level == null ? null : label("compression_level", level.toString());
    }

    /**
     * The amounts arrive as preformatted strings from the preview and are passed straight into the
     * translations.
     */
    private static List<String> amounts(DysonWorkbenchPreview.Material material) {
        List<String> lines = new ArrayList<String>(4);
        lines.add(label("needed", material.required));
        lines.add(label("available", material.available));
        lines.add(label("missing", material.missing));
        lines.add(label("craftable", material.craftable));
        return lines;
    }

    /**
     * Draws columns x gridRows cells starting at row gridScroll, so each cell's index is
     * gridScroll * columns + visible. The corner marker is red when anything is missing, blue when
     * nothing is missing but some is craftable, and green otherwise. Returns the hovered row
     * index, or -1.
     */
    private int renderMaterials(int mouseX, int mouseY) {
        int hovered = -1;
        for (int visible = 0; visible < columns * gridRows; visible++) {
            int cellX = left + 12 + visible % columns * 18;
            int cellY = top + 94 + visible / columns * 18;
            inset(cellX, cellY, 18, 18);
            int materialIndex = gridScroll * columns + visible;
            if (preview != null && materialIndex < preview.rows.size()) {
                DysonWorkbenchPreview.Material material = preview.rows.get(materialIndex);
                IAEItemStack itemStack = DysonWorkbenchItem.resolve(material.itemToken);
                if (itemStack != null) {
                    icon(itemStack.getItemStack(), cellX + 1, cellY + 1);
                }
                int overlay = !"0".equals(material.missing) ? 0xFFB72F2F :
                              !"0".equals(material.craftable) ? 0xFF3977A8 : 0xFF477C43;
                func_73734_a(cellX + 13, cellY + 13, cellX + 17, cellY + 17, overlay);
                if (materialIndex == selected) {
                    func_73734_a(cellX, cellY, cellX + 18, cellY + 1, 0xFF335C88);
                    func_73734_a(cellX, cellY + 17, cellX + 18, cellY + 18, 0xFF335C88);
                    func_73734_a(cellX, cellY + 1, cellX + 1, cellY + 17, 0xFF335C88);
                    func_73734_a(cellX + 17, cellY + 1, cellX + 18, cellY + 17, 0xFF335C88);
                }
                if (mouseX >= cellX && mouseX < cellX + 18 && mouseY >= cellY && mouseY < cellY + 18) {
                    hovered = materialIndex;
                }
            }
        }
        return hovered;
    }

    /**
     * With two grid rows, the detail pane starts 94 + 36 + 6 = 136 pixels below the top.
     */
    private int detailTop() {
        return 94 + gridRows * 18 + 6;
    }

    private int detailBottom() {
        return panelHeight - 64;
    }

    /**
     * A 272-tall panel with two grid rows leaves 208 - 136 - 14 = 58 pixels; with a 9-pixel font
     * that gives 58 / 10 = 5 lines. The result is never below 1.
     */
    private int visibleDetailLines() {
        return Math.max(1, (detailBottom() - detailTop() - 14) / (field_146289_q.field_78288_b + 1));
    }

    private void icon(ItemStack itemStack, int x, int y) {
        // Item lighting is only on around the icon. Depth test is on for the icon and turned off
        // afterwards so that later rectangles and text draw on top.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        RenderHelper.func_74520_c();
        field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), itemStack,
                                      x, y);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    private static void inset(int x, int y, int width, int height) {
        // A dark top-left edge, a white bottom-right edge and a light grey fill form a sunken box.
        func_73734_a(x, y, x + width, y + height, 0xFF555555);
        func_73734_a(x + 1, y + 1, x + width, y + height, 0xFFFFFFFF);
        func_73734_a(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFE7E7E7);
    }

    private void text(String value, int x, int y) {
        field_146289_q.func_78276_b(value, x, y, TEXT);
    }

    private static String label(String key, Object... arguments) {
        return I18n.func_135052_a("gui.dysoncubeproject.ae2.batchplan." + key, arguments);
    }

    private void returnToTerminal() {
        field_146297_k.func_147108_a(parent);
    }

    @Override
    public boolean func_73868_f() { return false; }

    @Override
    public void func_146281_b() {
        // Undoes the key repeat that func_73866_w_ turns on.
        Keyboard.enableRepeatEvents(false);
    }
}
