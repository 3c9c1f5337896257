/*
 * Draws the same settings page by hand on a plain Screen, with a panel laid out in fixed 560x280
 * units and scaled to fit the window. updateLayout computes uiScale and the centred panel origin;
 * it runs on init, in m_267719_ and at the start of every render, but moves the three buttons only
 * when one of those values changed. Panel art is drawn through a translated and scaled pose.
 * Buttons are instead placed in screen coordinates through scaledX, scaledY and scaledSize, and
 * are drawn after that pose is undone. Each toggle writes DCPConfig, saves it, and then refreshes
 * both button labels.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class DCPSettingsScreen extends Screen {
    /**
     * This is the unscaled panel size; every x, y and size literal in this class is in this panel
     * space.
     */
    private static final int GUI_WIDTH = 560;
    private static final int GUI_HEIGHT = 280;
    /**
     * Shared x of the toggle buttons and of the detected labels drawn six units to their right.
     */
    private static final int SETTING_CONTROL_X = 384;
    private static final int SETTING_CONTROL_WIDTH = 144;
    /**
     * This is the wrap width for card descriptions: text starting at 18 + 12 = 30 ends at 370,
     * before the controls at 384.
     */
    private static final int SETTING_TEXT_WIDTH = 340;

    @Nullable
    private final Screen parent;
    private Button aeNetworkButton;
    private Button vmpLoggingButton;
    private Button doneButton;
    /**
     * Each of these stored values is what updateLayout compares against to decide whether the
     * buttons need moving.
     */
    private float uiScale = 1.0F;
    private int panelLeft;
    private int panelTop;
    private int viewportWidth;
    private int viewportHeight;

    public DCPSettingsScreen(@Nullable final Screen parent) {
        super(Component.m_237115_("gui.dysoncubeproject.settings.title"));
        this.parent = parent;
    }

    /**
     * updateLayout runs first so the scaled coordinates below use the current window size. On the
     * first call the buttons are still null, and setBounds skips them.
     */
    protected void m_7856_() {
        updateLayout();
        aeNetworkButton = m_142416_(DCPButton.create(
                scaledX(SETTING_CONTROL_X),
                scaledY(98),
                scaledSize(SETTING_CONTROL_WIDTH),
                scaledSize(22),
                aeNetworkLabel(),
                button -> {
                    DCPConfig.AE_NETWORK_ENABLED.set(!DCPConfig.AE_NETWORK_ENABLED.get());
                    DCPConfig.AE_NETWORK_ENABLED.save();
                    updateLabels();
                }));
        // The VMP toggle passes DCPUiTheme.PURPLE as an extra argument, while the AE toggle is
        // created without one.
        vmpLoggingButton = m_142416_(DCPButton.create(
                scaledX(SETTING_CONTROL_X),
                scaledY(178),
                scaledSize(SETTING_CONTROL_WIDTH),
                scaledSize(22),
                vmpLoggingLabel(),
                button -> {
                    DCPConfig.VMP_PERFORMANCE_LOGGING.set(!DCPConfig.VMP_PERFORMANCE_LOGGING.get());
                    DCPConfig.VMP_PERFORMANCE_LOGGING.save();
                    updateLabels();
                },
                DCPUiTheme.PURPLE));
        doneButton = m_142416_(DCPButton.create(
                scaledX(412),
                scaledY(246),
                scaledSize(120),
                scaledSize(22),
                Component.m_237115_("gui.dysoncubeproject.settings.done"),
                button -> m_7379_()));
    }

    /**
     * Example: a 400x300 viewport gives widthScale 388/560 ≈ 0.693 and heightScale 288/280 ≈
     * 1.029, so uiScale ≈ 0.693, panelLeft = (400 - 388) / 2 = 6 and panelTop = (300 - 194) / 2 =
     * 53.
     */
    private void updateLayout() {
        final var nextViewportWidth = DCPUiScale.guiScaledWidth(f_96543_);
        final var nextViewportHeight = DCPUiScale.guiScaledHeight(f_96544_);
        // Subtracting 12 leaves a 6-unit margin on each side, and the 0.1 floor keeps the scale
        // positive even for a tiny or zero viewport.
        final var widthScale = Math.max(0.1F, (nextViewportWidth - 12.0F) / GUI_WIDTH);
        final var heightScale = Math.max(0.1F, (nextViewportHeight - 12.0F) / GUI_HEIGHT);
        float nextUiScale = DCPUiScale.responsiveScale(Math.min(widthScale, heightScale));
        if (!Float.isFinite(nextUiScale) || nextUiScale <= 0.0F) {
            nextUiScale = 0.1F;
        }

        final var nextPanelLeft = (nextViewportWidth - Math.round(GUI_WIDTH * nextUiScale)) / 2;
        final var nextPanelTop = (nextViewportHeight - Math.round(GUI_HEIGHT * nextUiScale)) / 2;
        // The float scale is compared with a small tolerance, so the per-frame calls do not reset
        // button bounds when nothing moved.
        final var changed = viewportWidth != nextViewportWidth
                || viewportHeight != nextViewportHeight
                || Math.abs(uiScale - nextUiScale) > 0.0001F
                || panelLeft != nextPanelLeft
                || panelTop != nextPanelTop;
        viewportWidth = nextViewportWidth;
        viewportHeight = nextViewportHeight;
        uiScale = nextUiScale;
        panelLeft = nextPanelLeft;
        panelTop = nextPanelTop;

        if (changed) {
            updateWidgetLayout();
        }
    }

    private int scaledX(final int value) {
        return panelLeft + Math.round(value * uiScale);
    }

    private int scaledY(final int value) {
        return panelTop + Math.round(value * uiScale);
    }

    /**
     * The result is never below 1, so a button never gets zero size; at the 0.1 floor a 22-unit
     * height becomes 2.
     */
    private int scaledSize(final int value) {
        return Math.max(1, Math.round(value * uiScale));
    }

    /**
     * These coordinates must match the ones used in m_7856_, or a resize would move the buttons
     * away from the cards drawn behind them.
     */
    private void updateWidgetLayout() {
        setBounds(aeNetworkButton, SETTING_CONTROL_X, 98, SETTING_CONTROL_WIDTH, 22);
        setBounds(vmpLoggingButton, SETTING_CONTROL_X, 178, SETTING_CONTROL_WIDTH, 22);
        setBounds(doneButton, 412, 246, 120, 22);
    }

    private void setBounds(
            @Nullable final Button button,
            final int x,
            final int y,
            final int buttonWidth,
            final int buttonHeight) {
        if (button == null) {
            return;
        }
        button.m_264152_(scaledX(x), scaledY(y));
        button.m_93674_(scaledSize(buttonWidth));
        button.setHeight(scaledSize(buttonHeight));
    }

    /**
     * Both labels are rebuilt from the config whichever toggle was pressed, and a button that is
     * still null is skipped.
     */
    private void updateLabels() {
        if (aeNetworkButton != null) {
            aeNetworkButton.m_93666_(aeNetworkLabel());
        }
        if (vmpLoggingButton != null) {
            vmpLoggingButton.m_93666_(vmpLoggingLabel());
        }
    }

    private Component aeNetworkLabel() {
        return Component.m_237110_("gui.dysoncubeproject.settings.ae_network.button",
                enabled(DCPConfig.AE_NETWORK_ENABLED.get()));
    }

    private Component vmpLoggingLabel() {
        return Component.m_237110_("gui.dysoncubeproject.settings.vmp_logging.button",
                enabled(DCPConfig.VMP_PERFORMANCE_LOGGING.get()));
    }

    private Component enabled(final boolean value) {
        return Component.m_237115_(value ? "options.on" : "options.off");
    }

    protected void m_267719_() {
        updateLayout();
    }

    /**
     * Layout is recomputed every frame before drawing, so the panel and the buttons follow window
     * size changes.
     */
    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        m_280273_(graphics);
        updateLayout();

        DCPUiTheme.drawBackdrop(graphics, viewportWidth, viewportHeight);
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        // Translating by the panel origin and scaling by uiScale lets everything below be drawn in
        // panel units.
        graphics.m_280168_().m_252880_(panelLeft, panelTop, 0.0F);
        graphics.m_280168_().m_85841_(uiScale, uiScale, 1.0F);

        DCPUiTheme.drawPanel(graphics, 0, 0, GUI_WIDTH, GUI_HEIGHT, DCPUiTheme.CYAN);
        DCPUiTheme.drawCrispString(graphics, f_96547_, f_96539_, 24, 18, DCPUiTheme.TEXT, false);
        DCPUiTheme.drawCrispString(graphics, f_96547_,
                Component.m_237115_("gui.dysoncubeproject.settings.subtitle"), 24, 38, DCPUiTheme.TEXT_MUTED, false);
        drawSettingCard(graphics, 18, 62, DCPUiTheme.CYAN,
                Component.m_237115_("gui.dysoncubeproject.settings.ae_network.title"),
                Component.m_237115_("gui.dysoncubeproject.settings.ae_network.description"),
                Component.m_237110_("gui.dysoncubeproject.settings.detected",
                        enabled(ModList.get().isLoaded("ae2"))));
        drawSettingCard(graphics, 18, 142, DCPUiTheme.PURPLE,
                Component.m_237115_("gui.dysoncubeproject.settings.vmp_logging.title"),
                Component.m_237115_("gui.dysoncubeproject.settings.vmp_logging.description"),
                Component.m_237110_("gui.dysoncubeproject.settings.detected",
                        enabled(ModList.get().isLoaded("vmp"))));

        // The widgets are drawn after this, outside the transform, because their bounds are
        // already in screen units.
        graphics.m_280168_().m_85849_();
        graphics.m_280262_();
        for (final Renderable renderable : f_169369_) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * The card is GUI_WIDTH - 2x wide, so x = 18 gives a centred width of 524. The detected text
     * lands at x + 390, y + 12: for the card at 62 that is y 74, above the toggle at 98.
     */
    private void drawSettingCard(final GuiGraphics graphics, final int x, final int y, final int accent,
                                 final Component heading, final Component description, final Component detected) {
        DCPUiTheme.drawCard(graphics, x, y, GUI_WIDTH - x * 2, 66, accent);
        DCPUiTheme.drawCrispString(graphics, f_96547_, heading, x + 12, y + 9, DCPUiTheme.TEXT, false);
        DCPUiTheme.drawCrispWordWrap(graphics, f_96547_, description, x + 12, y + 24, SETTING_TEXT_WIDTH, DCPUiTheme.TEXT_MUTED);
        DCPUiTheme.drawCrispString(graphics, f_96547_, detected, x + SETTING_CONTROL_X + 6, y + 12, DCPUiTheme.TEXT_MUTED, false);
    }

    /**
     * With a parent, the screen returns to it; otherwise it falls back to the default Screen
     * behaviour.
     */
    @Override
    public void m_7379_() {
        if (parent != null) {
            f_96541_.m_91152_(parent);
        } else {
            super.m_7379_();
        }
    }

    public boolean m_7043_() {
        return false;
    }
}
