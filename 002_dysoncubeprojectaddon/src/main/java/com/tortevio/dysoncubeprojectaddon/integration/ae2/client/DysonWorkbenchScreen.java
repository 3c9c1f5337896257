/*
 * Drives a workbench through text actions of the form name|arg|…, covering catalog searches, order
 * lists, and resuming or cancelling a selected order. Every action goes through send, which allows
 * only one outstanding request. The tick method polls m_6262_() for workbench data and treats any
 * change in the snapshot string as the reply. A reply clears the wait, drops the order selection
 * and refreshes button states. The five row buttons and the row drawing both index into the latest
 * data's rows. Choosing a catalog row opens a batch request screen for that item. initialAction
 * decides whether the search box exists and is sent once, on the first tick.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEItemKey;
import appeng.client.gui.AESubScreen;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.BatchItemIdentity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonBatchMenuData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

final class DysonWorkbenchScreen extends AESubScreen<DysonAETerminalMenu, DysonAETerminalScreen> {
    private static final int TEXT = 0x303030;
    private static final int ROW_TOP = 76;
    private static final int ROW_HEIGHT = 22;
    /**
     * Rebuilt on every re-initialisation; button i acts on data.rows().get(i).
     */
    private final List<Button> rowButtons = new ArrayList<>();
    private final String initialAction;
    private DysonBatchMenuData data;
    private EditBox query;
    private Button previous;
    private Button next;
    private Button cancel;
    private Button resume;
    /**
     * -1 means no order row is chosen. It is reset whenever new data arrives, because row indices
     * refer to the previous snapshot.
     */
    private int selectedOrder = -1;
    private int ticks;
    /**
     * Tick count at which the outstanding request was sent, or -1 when idle.
     */
    private int waitingAt = -1;
    /**
     * Makes the initial fetch and the send of initialAction happen only once.
     */
    private boolean requested;

    DysonWorkbenchScreen(DysonAETerminalScreen parent, String initialAction) {
        super(parent, "/screens/dysoncubeproject_workbench.json");
        this.initialAction = initialAction;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        var left = getGuiLeft();
        var top = getGuiTop();
        var previousQuery = query == null ? "" : query.m_94155_();
        // Only catalog actions get a search box; otherwise query stays null, which m_7933_ checks.
        if (initialAction.startsWith("catalog|")) {
            query = new EditBox(f_96547_, left + 10, top + 22, 210, 18, text("search"));
            query.m_94199_(64);
            query.m_94144_(previousQuery);
            m_142416_(query);
            button(226, 22, 84, "search", () -> catalog(0));
            m_264313_(query);
        }
        rowButtons.clear();
        for (var index = 0; index < 5; index++) {
            var row = index;
            // Rows are 22 pixels apart from y 76, so row 2 sits at 76 + 44 = 120.
            rowButtons.add(button(248, ROW_TOP + index * ROW_HEIGHT, 62, "select", () -> choose(row)));
        }
        previous = button(10, 190, 26, "previous", () -> changePage(-1));
        next = button(70, 190, 26, "next", () -> changePage(1));
        button(104, 190, 80, "orders", () -> send("orders|0"));
        // Resume and cancel both send the current snapshot and the selected row index, for example
        // resume|snapshot|2.
        resume = button(190, 190, 57, "resume", () -> send("resume|" + data.snapshot() + "|" + selectedOrder));
        cancel = button(253, 190, 57, "cancel", () -> send("cancel|" + data.snapshot() + "|" + selectedOrder));
        button(10, 212, 86, "back", this::returnToParent);
        updateControls();
    }

    private Button button(int x, int y, int width, String name, Runnable action) {
        return m_142416_(Button.m_253074_(text(name), ignored -> action.run())
                .m_252987_(getGuiLeft() + x, getGuiTop() + y, width, 18)
                .m_253136_());
    }

    private void catalog(int page) {
        send("catalog|" + page + "|" + query.m_94155_().strip());
    }

    // Only one request may be in flight; further actions are ignored until a reply or timeout
    private void send(String action) {
        if (waitingAt >= 0) {
            return;
        }
        // Recording the tick lets m_181908_ release the wait after 100 ticks.
        waitingAt = ticks;
        m_6262_().sendWorkbenchAction(action);
        updateControls();
    }

    private void choose(int row) {
        // Clicks on row buttons past the end of the current rows are ignored.
        if (data == null || row >= data.rows().size()) {
            return;
        }
        if (data.view().equals("catalog")) {
            var target = data.rows().get(row).item();
            // The row's item string is parsed as a resource location; a row whose item does not
            // resolve does nothing.
            var output = BatchItemIdentity.resolve(ResourceLocation.m_135820_(target));
            if (output != null) {
                switchToScreen(new DysonBatchRequestScreen(getParent(), output, target));
            }
        } else if (data.view().equals("orders")) {
            // In the orders view a click only marks the row, and resume or cancel then act on it.
            selectedOrder = row;
            updateControls();
        }
    }

    private void changePage(int delta) {
        // No bounds check is done here; updateControls disables previous and next at the ends.
        var page = data.page() + delta;
        switch (data.view()) {
            case "catalog" -> catalog(page);
            case "orders" -> send("orders|" + page);
            default -> {
            }
        }
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        ticks++;
        if (!requested) {
            requested = true;
            // Seeds data with what is already stored, so the check below counts a reply only once
            // the snapshot differs from it.
            data = m_6262_().getWorkbenchData();
            send(initialAction);
        }
        var reply = m_6262_().getWorkbenchData();
        // A reply with an identical snapshot keeps the request waiting. For example, a request
        // sent at tick 10 is released at tick 111 if no new snapshot arrives.
        if (reply != null && (data == null || !reply.snapshot().equals(data.snapshot()))) {
            data = reply;
            waitingAt = -1;
            selectedOrder = -1;
            updateControls();
        } else if (waitingAt >= 0 && ticks - waitingAt > 100) {
            // Give up waiting for a reply after 100 ticks
            waitingAt = -1;
            updateControls();
        }
    }

    private void updateControls() {
        // Before m_7856_ has built the buttons there is nothing to update.
        if (cancel == null) {
            return;
        }
        var view = data == null ? "" : data.view();
        var idle = waitingAt < 0;
        var showOrders = view.equals("orders");
        // Resume and cancel appear only in the orders view with a row selected, and they are
        // clickable only while idle.
        cancel.f_93624_ = showOrders && selectedOrder >= 0;
        cancel.f_93623_ = idle;
        resume.f_93624_ = cancel.f_93624_;
        resume.f_93623_ = idle;
        previous.f_93623_ = idle && data != null && data.page() > 0;
        next.f_93623_ = idle && data != null && data.page() + 1 < data.pages();
        for (var index = 0; index < rowButtons.size(); index++) {
            var button = rowButtons.get(index);
            // A row button is shown only for an existing row in the catalog or orders view.
            button.f_93624_ = data != null && index < data.rows().size() && (view.equals("catalog") || showOrders);
            button.f_93623_ = idle;
            button.m_93666_(text(showOrders && selectedOrder == index ? "selected" : "select"));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        var left = getGuiLeft();
        var top = getGuiTop();
        // The heading comes from initialAction rather than from the current data view.
        graphics.m_280614_(f_96547_, text(initialAction.startsWith("catalog|") ? "catalog" : "orders"),
                left + 10, top + 8, TEXT, false);
        if (data == null) {
            return;
        }
        var view = data.view();
        // The counter is shown only for more than one page; page 0 of 3 reads 1/3.
        if (data.pages() > 1) {
            var page = data.page() + 1 + "/" + data.pages();
            graphics.m_280137_(f_96547_, page, left + 53, top + 195, TEXT);
        }
        // While a request is outstanding the status reads calculating; otherwise data.status() is
        // used as a translation key suffix.
        var status = text(waitingAt >= 0 ? "calculating" : data.status());
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(status.getString(), 204),
                left + 100, top + 217, TEXT, false);
        for (var index = 0; index < data.rows().size(); index++) {
            var row = data.rows().get(index);
            var y = top + ROW_TOP + index * ROW_HEIGHT;
            var key = BatchItemIdentity.resolve(ResourceLocation.m_135820_(row.item()));
            if (key != null) {
                AEKeyRendering.drawInGui(f_96541_, graphics, left + 10, y, key);
                // Catalog and orders rows get 208 pixels so the name stops before the row button
                // at x 248; other views get 275.
                var width = view.equals("catalog")
                        || view.equals("orders") ? 208 : 275;
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(key.getDisplayName().getString(), width),
                        left + 31, y + (row.text().isEmpty() ? 5 : 1), TEXT, false);
                // The tooltip appears only for rows with extra text, while the mouse is over x 10
                // to 238 of that row.
                if (!row.text().isEmpty()
                        && mouseX >= left + 10 && mouseX < left + 239
                        && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                    graphics.m_280666_(f_96547_, List.of(key.getDisplayName(), Component.m_237113_(row.text())), mouseX, mouseY);
                }
            }
            // The extra text is drawn even when the item does not resolve.
            if (!row.text().isEmpty()) {
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(row.text(), 208), left + 31, y + 11, TEXT, false);
            }
        }
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER && query != null && query.m_93696_()) {
            catalog(0);
            return true;
        }
        // Enter resumes the selected order; send still drops it if a request is outstanding.
        if (key == GLFW.GLFW_KEY_ENTER && selectedOrder >= 0
                && data != null && data.view().equals("orders")) {
            send("resume|" + data.snapshot() + "|" + selectedOrder);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing goes back to the parent screen.
        returnToParent();
    }

    static Component text(String name) {
        // Every label and status is a translation key under this shared prefix.
        return Component.m_237115_("gui.dysoncubeproject.workbench." + name);
    }
}
