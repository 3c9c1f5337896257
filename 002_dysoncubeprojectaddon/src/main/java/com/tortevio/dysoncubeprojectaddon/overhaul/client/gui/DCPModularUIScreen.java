/*
 * Base screen that hosts a ForgeUI.ModularUI. Setup and every render re-run arrange with f_96543_
 * and f_96544_, and rendering draws the backdrop and an accent panel 2 units larger on each side
 * before the modular UI. Clicks, wheel and drags go to the modular UI first and reach the
 * superclass only when it returns false. While the screen is open it turns off Modern UI's
 * sAllowSDFTextIn2D flag through reflection, and closing releases the modular UI and writes the
 * remembered value back.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import java.lang.reflect.Field;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

abstract class DCPModularUIScreen extends Screen {
    protected final ForgeUI.ModularUI modularUI;
    private final int accent;
    /**
     * Non-null only after a successful disable, and set and cleared together with
     * previousModernUiSdf.
     */
    private Field modernUiSdfField;
    private Boolean previousModernUiSdf;

    protected DCPModularUIScreen(ForgeUI.ModularUI modularUI,
                                 Component title,
                                 int accent) {
        super(title);
        this.modularUI = modularUI;
        this.accent = accent;
    }

    @Override
    protected void m_7856_() {
        disableModernUiSdfForThisScreen();
        modularUI.arrange(f_96543_, f_96544_);
    }

    /**
     * Turns off Modern UI's 2D SDF text rendering while this screen is open, when Modern UI is
     * loaded. The previous value is restored when the screen closes.
     */
    private void disableModernUiSdfForThisScreen() {
        // Skipping when a field is already held stops a repeated setup from recording the
        // already-disabled false as the value to restore.
        if (modernUiSdfField != null || !ModList.get().isLoaded("modernui")) {
            return;
        }
        try {
            Class<?> clientTextRenderer = Class.forName(
                    "icyllis.modernui.mc.text.ModernTextRenderer");
            Field field;
            try {
                // The public field is tried first; a non-public one is found with getDeclaredField
                // and made accessible.
                field = clientTextRenderer.getField("sAllowSDFTextIn2D");
            } catch (NoSuchFieldException exception) {
                field = clientTextRenderer.getDeclaredField("sAllowSDFTextIn2D");
                field.setAccessible(true);
            }
            // Only a boolean field is handled; any other type leaves both fields null and the
            // setting untouched.
            if (field.getType() != boolean.class) {
                return;
            }
            // Remember the field and its value so the setting can be restored on close.
            previousModernUiSdf = field.getBoolean(null);
            modernUiSdfField = field;
            field.setBoolean(null, false);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Any reflection or linkage failure, even after the field is stored, leaves both
            // fields null so closing does not attempt a restore.
            modernUiSdfField = null;
            previousModernUiSdf = null;
        }
    }

    protected static ForgeUI.ModularUI responsiveUi(
            ForgeUI.UIElement canvas, int preferredWidth, int preferredHeight) {
        return responsiveUi(canvas, preferredWidth, preferredHeight, false);
    }

    /**
     * fillViewport is passed straight through; the three-argument overload passes false.
     */
    protected static ForgeUI.ModularUI responsiveUi(
            ForgeUI.UIElement canvas, int preferredWidth,
            int preferredHeight, boolean fillViewport) {
        return new ForgeUI.ModularUI(
                canvas, preferredWidth, preferredHeight, fillViewport);
    }

    protected static void installScrollbarDragFix(ForgeUI.ScrollerView scroller) {
        // Intentionally does nothing.
    }

    @Override
    public void m_7861_() {
        modularUI.release();
        if (modernUiSdfField != null && previousModernUiSdf != null) {
            try {
                modernUiSdfField.setBoolean(null, previousModernUiSdf);
            } catch (IllegalAccessException | RuntimeException ignored) {
                // Restoring is best effort and must not interrupt closing the screen.
            }
        }
        // Clearing after the restore lets a reopened screen capture the value afresh.
        modernUiSdfField = null;
        previousModernUiSdf = null;
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int x, int y, float partialTick) {
        DCPUiTheme.drawBackdrop(g, f_96543_, f_96544_);
        // Arranging on every frame applies size changes before the panel is centred.
        modularUI.arrange(f_96543_, f_96544_);
        // Example: f_96543_ 480 and UI width 460 give (20 / 2) - 2 = 8, and a 464-wide panel
        // covering 8 to 472 frames the UI at 10 to 470.
        int panelX = (f_96543_ - modularUI.getWidth()) / 2 - 2;
        int panelY = (f_96544_ - modularUI.getHeight()) / 2 - 2;
        DCPUiTheme.drawPanel(g, panelX, panelY,
                modularUI.getWidth() + 4, modularUI.getHeight() + 4, accent);
        modularUI.render(g, x, y);
        g.m_280262_();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        return modularUI.click(x, y, button) || super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        return modularUI.wheel(x, y, delta) || super.m_6050_(x, y, delta);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Only the pointer position is forwarded; dx and dy are not used by the modular UI.
        return modularUI.drag(x, y, button) || super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Release runs on every mouse release, whatever the modular UI returns, before the
        // superclass handles the event.
        modularUI.release();
        return super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
