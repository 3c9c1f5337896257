// Stand-in for Minecraft 1.7.10 (SRG names) with Forge's drawHoveringText: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderItem;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * A screen holding its buttons. Input reaches it as in the game: mouseClicked presses the first button under the
 * point (left button only) and calls actionPerformed; keyTyped with Escape closes the screen;
 * setWorldAndResolution sets the size, clears the buttons and calls initGui.
 */
public class GuiScreen extends Gui {
    /** itemRender */
    protected static RenderItem field_146296_j = new RenderItem();
    /** mc */
    public Minecraft field_146297_k;
    /** width */
    public int field_146294_l;
    /** height */
    public int field_146295_m;
    /** buttonList */
    protected List field_146292_n = new ArrayList<GuiButton>();
    /** fontRendererObj */
    protected FontRenderer field_146289_q;
    /** selectedButton: the button pressed, until the mouse is released */
    private GuiButton selectedButton;
    /** The mouse button held down, or -1, and when it went down (for mouseClickMove). */
    private int eventButton = -1;
    private long lastMouseEvent;

    /** drawScreen: draws the buttons */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (Object button : field_146292_n) ((GuiButton) button).func_146112_a(field_146297_k, mouseX, mouseY);
    }

    /** keyTyped: Escape closes the screen */
    protected void func_73869_a(char character, int key) {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(null);
    }

    /** mouseClicked: a left click presses the button under the point */
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        if (button != 0) return;
        for (Object entry : new ArrayList<Object>(field_146292_n)) {
            GuiButton guiButton = (GuiButton) entry;
            if (guiButton.func_146116_c(field_146297_k, mouseX, mouseY)) {
                selectedButton = guiButton;
                guiButton.func_146113_a(field_146297_k.func_147118_V());
                func_146284_a(guiButton);
                return;
            }
        }
    }

    /** mouseMovedOrUp: releasing the left button releases the pressed button */
    protected void func_146286_b(int mouseX, int mouseY, int button) {
        if (selectedButton != null && button == 0) {
            selectedButton.func_146118_a(mouseX, mouseY);
            selectedButton = null;
        }
    }

    /** mouseClickMove */
    protected void func_146273_a(int mouseX, int mouseY, int button, long elapsed) {}

    /** actionPerformed */
    protected void func_146284_a(GuiButton button) {}

    /** setWorldAndResolution */
    public void func_146280_a(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        field_146292_n.clear();
        func_73866_w_();
    }

    /** initGui */
    public void func_73866_w_() {}

    /** handleInput: hands the pending mouse and keyboard events to the screen */
    public void func_146269_k() {
        while (Mouse.next()) func_146274_d();
        while (Keyboard.next()) func_146282_l();
    }

    /**
     * handleMouseInput: turns the current mouse event (display pixels, y from the bottom) into screen coordinates
     * and a click, a release, or a move with a button held (mouseClickMove).
     */
    public void func_146274_d() {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            lastMouseEvent = System.currentTimeMillis();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1 && lastMouseEvent > 0) {
            func_146273_a(x, y, eventButton, System.currentTimeMillis() - lastMouseEvent);
        }
    }

    /** handleKeyboardInput */
    public void func_146282_l() {
        if (Keyboard.getEventKeyState()) func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    /** updateScreen: called each client tick */
    public void func_73876_c() {}

    /** onGuiClosed */
    public void func_146281_b() {}

    /** drawDefaultBackground */
    public void func_146276_q_() {}

    /** doesGuiPauseGame */
    public boolean func_73868_f() { return true; }

    /** drawHoveringText with the screen's font */
    protected void func_146283_a(List lines, int x, int y) { drawHoveringText(lines, x, y, field_146289_q); }

    /** Forge's drawHoveringText: each line is drawn with shadow below the last */
    protected void drawHoveringText(List lines, int x, int y, FontRenderer font) {
        if (lines == null || lines.isEmpty()) return;
        int lineY = y - 12;
        for (Object line : lines) {
            font.func_78261_a(String.valueOf(line), x + 12, lineY, -1);
            lineY += 10;
        }
    }

    /** isCtrlKeyDown */
    public static boolean func_146271_m() { return Keyboard.isKeyDown(29) || Keyboard.isKeyDown(157); }

    /** isShiftKeyDown */
    public static boolean func_146272_n() { return Keyboard.isKeyDown(42) || Keyboard.isKeyDown(54); }
}
