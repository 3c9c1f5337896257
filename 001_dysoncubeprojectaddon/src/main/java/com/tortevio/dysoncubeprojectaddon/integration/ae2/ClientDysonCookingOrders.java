/*
 * Client screen for cooking orders opened from the AE terminal. It lays out a panel with
 * placeholder list rows, a detail box, a status line and action buttons, then asks the container
 * for the order list once and polls for the reply on each tick. The status key moves from loading
 * to empty, network or timeout, and it picks both the status text and whether the empty-list
 * message and page label are drawn. The page arrows, resume and cancel are created disabled and
 * never re-enabled here; only refresh and back act. Escape and back return to the parent terminal
 * screen.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Collections;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;

import org.lwjgl.input.Keyboard;

@SideOnly(Side.CLIENT)
final class ClientDysonCookingOrders extends GuiScreen {

    private final ClientDysonAETerminalGui parent;
    private final DysonAETerminalContainer menu;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int listTop;
    private int rowHeight;
    private int visibleRows;
    private int detailTop;
    private int detailBottom;
    private int statusTop;
    private int titleTop;
    private int ticks;
    private int sentAt;
    private int request;
    private String status = "loading";
    private GuiButton refresh;
    private GuiButton resume;
    private GuiButton cancel;

    ClientDysonCookingOrders(ClientDysonAETerminalGui parent, DysonAETerminalContainer menu) {
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    public void func_73866_w_() {
        // The panel is capped at 384x368 with a 6 px margin, and it switches to compact sizing
        // below 180 px high. With a 9 px font and full height: navigation 24, rows 22, listTop 46,
        // detailBottom 322, and detailHeight 38 leave room for 10 rows, clamped to 6, so detailTop
        // is 184.
        panelWidth = Math.max(1, Math.min(384, field_146294_l - 12));
        panelHeight = Math.max(1, Math.min(368, field_146295_m - 12));
        left = (field_146294_l - panelWidth) / 2;
        top = (field_146295_m - panelHeight) / 2;
        int line = field_146289_q.field_78288_b;
        boolean compact = panelHeight < 180;
        int navigation = compact ? Math.max(17, line + 4) : Math.max(24, 14 + line);
        rowHeight = compact ? Math.max(18, line + 4) : Math.max(20, line * 2 + 4);
        listTop = navigation + (compact ? 18 : 22);
        int actions = panelHeight - 28;
        statusTop = actions - line - 5;
        detailBottom = statusTop - 4;
        int detailHeight = compact ? line + 8 : Math.max(38, line * 3 + 8);
        visibleRows = Math.max(1, Math.min(6, (detailBottom - listTop - 6 - detailHeight) / rowHeight));
        detailTop = listTop + visibleRows * rowHeight + 6;
        titleTop = compact ? 2 : 8;
        int content = panelWidth - 24;
        // The three action buttons are split with 4 px gaps, and back takes the remainder so
        // rounding leftovers do not leave a gap at the right edge.
        int third = (content - 8) / 3;
        button(1, 12, navigation, 24, "<").field_146124_l = false;
        button(2, 40, navigation, 24, ">").field_146124_l = false;
        refresh = button(3, panelWidth - 94, navigation, 82, label("refresh"));
        resume = button(4, 12, actions, third, label("resume"));
        cancel = button(5, 16 + third, actions, third, label("cancel"));
        resume.field_146124_l = false;
        cancel.field_146124_l = false;
        button(6, 20 + third * 2, actions, content - (third + 4) * 2, label("back"));
        refresh.field_146124_l = false;
        // Init runs again on every resize; the request guard sends the list request only the first
        // time.
        if (request == 0) {
            requestPage();
        }
    }

    private GuiButton button(int id, int x, int y, int buttonWidth, String caption) {
        GuiButton button = new ClientDysonWorkbenchButton(id, left + x, top + y, buttonWidth, 18, caption, false);
        field_146292_n.add(button);
        return button;
    }

    private void requestPage() {
        // The returned id is matched against later replies, and the tick stamp drives the timeout
        // and the refresh cooldown.
        request = menu.requestCookingOrders();
        sentAt = ticks;
        status = "loading";
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Only refresh (id 3) and back (id 6) respond; the other buttons are disabled.
        if (button.field_146127_k == 3) requestPage();
        else if (button.field_146127_k == 6) field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_73876_c() {
        // Closes entirely once the player's open container is no longer this menu, because polling
        // a stale menu would be meaningless.
        if (field_146297_k.field_71439_g.field_71070_bA != menu) {
            field_146297_k.func_147108_a(null);
            return;
        }
        ++ticks;
        // The reply holds the request id above the lowest bit, which flags an empty result.
        int reply = menu.cookingOrdersReply();
        // For example, with request 5, reply 11 gives 5 and "empty", while reply 10 gives
        // "network". Any other reply leaves the status alone until 100 ticks pass.
        if (reply >>> 1 == request) status = (reply & 1) != 0 ? "empty" : "network";
        else if (ticks - sentAt >= 100) status = "timeout";
        // Refresh stays off while loading and for 10 ticks after each send, which rate-limits
        // requests.
        refresh.field_146124_l = !"loading".equals(status) && ticks - sentAt >= 10;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTick) {
        func_146276_q_();
        func_73734_a(left, top, left + panelWidth, top + panelHeight, 0xff413f54);
        func_73734_a(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 1, 0xff878fa5);
        func_73734_a(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 3, 0xfff2f2f2);
        func_73734_a(left + 2, top + 2, left + panelWidth - 2, top + panelHeight - 4, 0xffcbccd4);
        // Row boxes are drawn even with no data, as a fixed list frame.
        for (int row = 0; row < visibleRows; ++row) {
            int y = top + listTop + row * rowHeight;
            int right = left + panelWidth - 17;
            func_73734_a(left + 12, y, right, y + rowHeight - 1, 0xff555555);
            func_73734_a(left + 13, y + 1, right - 1, y + rowHeight - 2, 0xffc3c3c3);
        }
        if (detailBottom > detailTop) {
            func_73734_a(left + 11, top + detailTop - 1, left + panelWidth - 11, top + detailBottom + 1, 0xff777777);
            func_73734_a(left + 12, top + detailTop, left + panelWidth - 12, top + detailBottom, 0xffe7e7e7);
            text(label("select"), 15, detailTop + 3, panelWidth - 36);
        }
        // The page label column is up to 110 px wide and shrinks on narrow panels; the title gets
        // the space that remains.
        int pageWidth = Math.max(1, Math.min(110, panelWidth - 110));
        text(label("title"), 12, titleTop, panelWidth - 28 - pageWidth);
        text("empty".equals(status) ? label("page") : "—", panelWidth - 12 - pageWidth, titleTop, pageWidth);
        if ("empty".equals(status))
            text(label("empty"), 15, listTop + 5, panelWidth - 30);
        text(label(status), 12, statusTop, panelWidth - 24);
        super.func_73863_a(mouseX, mouseY, partialTick);
        if (over(resume, mouseX, mouseY))
            drawHoveringText(Collections.singletonList(label("resume_help")), mouseX, mouseY, field_146289_q);
        else if (over(cancel, mouseX, mouseY))
            drawHoveringText(Collections.singletonList(label("cancel_help")), mouseX, mouseY, field_146289_q);
    }

    private static boolean over(GuiButton button, int x, int y) {
        // Uses each button's own size, unlike the terminal's fixed 18 px check.
        return x >= button.field_146128_h && x < button.field_146128_h + button.field_146120_f
                && y >= button.field_146129_i && y < button.field_146129_i + button.field_146121_g;
    }

    private void text(String text, int x, int y, int available) {
        // Text is trimmed to the available width instead of wrapped, and negative widths are
        // treated as zero.
        field_146289_q.func_78276_b(field_146289_q.func_78269_a(text, Math.max(0, available)),
                left + x, top + y, 0x303030);
    }

    /**
     * Also used by the terminal screen for its cooking-orders button tooltip.
     */
    static String label(String key) {
        return I18n.func_135052_a("gui.dysoncubeproject.ae2.cooking.orders." + key);
    }

    @Override protected void func_73869_a(char key, int code) {
        // Escape returns to the terminal screen instead of closing the GUI.
        if (code == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
        else super.func_73869_a(key, code);
    }

    @Override
    public boolean func_73868_f() {
        // The game keeps running while this screen is open.
        return false;
    }
}
