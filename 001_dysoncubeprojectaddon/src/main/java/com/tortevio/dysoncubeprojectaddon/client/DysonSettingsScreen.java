/*
 * Shows a client-only panel with two integration toggles and a Done button, returning to the
 * parent screen on Done or Escape. The scale is capped at 1, and the panel is drawn under a GL
 * translate and scale, so its fixed coordinates are used as they stand. The buttons are not inside
 * that transform, so they are placed with px() plus left and top instead. Both toggles are enabled
 * only in a local game, where func_71387_A is true and the integrated server's func_71344_c is
 * false.
 */
package com.tortevio.dysoncubeprojectaddon.client;

import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class DysonSettingsScreen extends GuiScreen {

    private static final String KEY = "gui.dysoncubeproject.settings.";
    private static final int WIDTH = 560;
    private static final int HEIGHT = 280;
    private static final int ACTION_LEFT = 384;
    private static final int ACTION_WIDTH = 144;
    private static final int AE_BUTTON = 0;
    private static final int VMP_BUTTON = 1;
    private static final int DONE_BUTTON = 2;
    private static final int CYAN = 0xFF64D5E8;
    private static final int PURPLE = 0xFFB6A2FF;
    private static final int TEXT = 0xFFE8F0F3;
    private static final int MUTED = 0xFF9AAAB4;

    private final GuiScreen parent;
    private float scale;
    private int left;
    private int top;

    public DysonSettingsScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        // Fits the window with a 6 px margin but never enlarges. At 854x480 it is 1; at 400x240 it
        // is min(388/560, 228/280), about 0.693.
        this.scale = Math.max(0.1F, Math.min(1.0F, Math.min((this.field_146294_l - 12.0F) / WIDTH,
                (this.field_146295_m - 12.0F) / HEIGHT)));
        this.left = (this.field_146294_l - px(WIDTH)) / 2;
        this.top = (this.field_146295_m - px(HEIGHT)) / 2;

        GuiButton aeNetwork = this.button(AE_BUTTON, ACTION_LEFT, 98, ACTION_WIDTH, label(AE_BUTTON), CYAN);
        GuiButton performance = this.button(VMP_BUTTON, ACTION_LEFT, 178, ACTION_WIDTH, label(VMP_BUTTON), PURPLE);
        // Checked once at initialisation, so the buttons' enabled states only update when this
        // screen is rebuilt.
        boolean local = this.field_146297_k.func_71387_A()
                && !this.field_146297_k.func_71401_C().func_71344_c();
        aeNetwork.field_146124_l = local;
        performance.field_146124_l = local;
        this.field_146292_n.add(aeNetwork);
        this.field_146292_n.add(performance);
        this.field_146292_n.add(this.button(DONE_BUTTON, 412, 246, 120,
                I18n.func_135052_a(KEY + "done"), CYAN));
    }

    private GuiButton button(int id, int x, int y, int width, String label, int accent) {
        // Buttons have a fixed height of 22 design units and are positioned in screen pixels from
        // the panel's origin.
        return new DysonGuideScreen.GuideButton(id, this.left + px(x), this.top + px(y),
                px(width), px(22), label, accent);
    }

    private static String label(int id) {
        // Any id other than AE_BUTTON gets the logging label; the code here only passes 0 or 1.
        return id == AE_BUTTON
                ? I18n.func_135052_a(KEY + "ae_network.button", enabled(DysonIntegrationSettings.isAeNetworkEnabled()))
                : I18n.func_135052_a(KEY + "vmp_logging.button", enabled(DysonIntegrationSettings.isPerformanceLoggingEnabled()));
    }

    private static String enabled(boolean value) {
        return I18n.func_135052_a(value ? "options.on" : "options.off");
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Clicks on disabled toggles are ignored.
        if (!button.field_146124_l) return;
        if (button.field_146127_k == DONE_BUTTON) {
            this.field_146297_k.func_147108_a(this.parent);
        } else {
            if (button.field_146127_k == AE_BUTTON) DysonIntegrationSettings.toggleAeNetwork();
            if (button.field_146127_k == VMP_BUTTON) DysonIntegrationSettings.togglePerformanceLogging();
            // Rebuilds the label after toggling, so it shows the new state.
            button.field_146126_j = label(button.field_146127_k);
        }
    }

    @Override
    protected void func_73869_a(char typed, int key) {
        // Escape returns to the parent screen instead of closing all screens.
        if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(this.parent);
        else super.func_73869_a(typed, key);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTick) {
        this.func_146276_q_();
        func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0xD9080D13);
        func_73734_a(0, this.field_146295_m / 2, this.field_146294_l, this.field_146295_m, 0xC60B1118);
        GL11.glPushMatrix();
        try {
            // Translating and then scaling maps panel coordinate v to left + v * scale, which
            // matches how px() places the buttons.
            GL11.glTranslatef(this.left, this.top, 0.0F);
            GL11.glScalef(this.scale, this.scale, 1.0F);
            func_73734_a(3, 3, WIDTH + 3, HEIGHT + 3, 0xA0000000);
            outlinedBox(0, 0, WIDTH, HEIGHT, 0xFF121820, CYAN);
            this.field_146289_q.func_78276_b(I18n.func_135052_a(KEY + "title"), 24, 18, TEXT);
            this.field_146289_q.func_78276_b(I18n.func_135052_a(KEY + "subtitle"), 24, 38, MUTED);
            // The detected column only reports whether the mod is loaded. It is shown separately
            // from the toggle state.
            setting(62, CYAN, "ae_network", Loader.isModLoaded("appliedenergistics2"));
            setting(142, PURPLE, "vmp_logging", Loader.isModLoaded("vmp"));
        } finally {
            GL11.glPopMatrix();
        }
        super.func_73863_a(mouseX, mouseY, partialTick);
    }

    private void setting(int y, int accent, String name, boolean detected) {
        outlinedBox(18, y, 524, 66, 0xFF1A2630, accent);
        func_73734_a(18, y, 21, y + 66, accent);
        this.field_146289_q.func_78276_b(I18n.func_135052_a(KEY + name + ".title"), 30, y + 9, TEXT);
        // Wraps the description at 340 units so it stays left of the buttons at x 384.
        this.field_146289_q.func_78279_b(I18n.func_135052_a(KEY + name + ".description"), 30, y + 24, 340, MUTED);
        this.field_146289_q.func_78276_b(I18n.func_135052_a(KEY + "detected", enabled(detected)), 408, y + 12, MUTED);
    }

    /**
     * Fills the border colour, then the body inset by one unit, leaving a 1-unit outline that the
     * GL transform scales.
     */
    private static void outlinedBox(int x, int y, int width, int height, int color, int border) {
        func_73734_a(x, y, x + width, y + height, border);
        func_73734_a(x + 1, y + 1, x + width - 1, y + height - 1, color);
    }

    private int px(int value) {
        return Math.round(value * this.scale);
    }
}
