/*
 * Builds the settings page as a tree of ForgeUI elements and shows it through DCPModularUIScreen.
 * The root is a fixed 560x280 column holding a title, a subtitle, two toggle rows and a footer
 * with the done button. Each toggle flips a boolean in DCPConfig, saves it at once, and then
 * rebuilds its own button text from the stored value. The public constructor runs createUi before
 * delegating, so the parent reaches both the screen field and the done button's action.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Settings screen built from ForgeUI ModularUI elements. */
public final class DCPSettingsLDLib2Screen extends DCPModularUIScreen {
    @Nullable
    private final Screen parent;

    /**
     * createUi is static because it has to build the UI argument before the super constructor
     * runs, when no instance methods can be called.
     */
    public DCPSettingsLDLib2Screen(@Nullable final Screen parent) {
        this(parent, createUi(parent));
    }

    private DCPSettingsLDLib2Screen(@Nullable final Screen parent, final ForgeUI.ModularUI ui) {
        super(ui, Component.m_237115_("gui.dysoncubeproject.settings.title"), DCPUiTheme.CYAN);
        this.parent = parent;
    }

    @Override
    public void m_7379_() {
        // Hands the stored parent, which may be null, straight to m_91152_; the done button's
        // action makes the same call.
        Minecraft.m_91087_().m_91152_(parent);
    }

    private static ForgeUI.ModularUI createUi(@Nullable final Screen parent) {
        final var root = new ForgeUI.UIElement();
        root.layout(layout -> layout
                .width(560.0F)
                .height(280.0F)
                .paddingAll(8)
                .flexDirection(ForgeUI.FlexDirection.COLUMN));
        root.style(style -> style.backgroundTexture(DCPUiComponents.borderedTexture(DCPUiTheme.SURFACE, DCPUiTheme.CYAN)));

        final var title = DCPUiComponents.label(Component.m_237115_("gui.dysoncubeproject.settings.title"),
                DCPUiTheme.TEXT, 12.0F);
        title.layout(layout -> layout.widthPercent(100).height(22));
        final var subtitle = DCPUiComponents.wrappedLabel(Component.m_237115_("gui.dysoncubeproject.settings.subtitle"),
                DCPUiTheme.TEXT_MUTED, 8.0F);
        subtitle.layout(layout -> layout.widthPercent(100).height(26));
        root.addChildren(title, subtitle);

        // The empty action is only a placeholder that setOnClick replaces below, because the click
        // handler has to reach aeButton to relabel it, and that reference does not exist until
        // this call returns.
        final var aeButton = DCPUiComponents.button(aeNetworkLabel(), DCPUiTheme.CYAN, () -> {});
        aeButton.layout(layout -> layout.width(240).height(24));
        aeButton.setOnClick(event -> {
            // Reads and writes in one step, so on becomes off and off becomes on; save follows
            // immediately, so the change persists without any further action.
            DCPConfig.AE_NETWORK_ENABLED.set(!DCPConfig.AE_NETWORK_ENABLED.get());
            DCPConfig.AE_NETWORK_ENABLED.save();
            // The text is rebuilt from the config after the save, so it shows "options.on" or
            // "options.off" for the value just stored.
            aeButton.setText(aeNetworkLabel());
        });
        // The row's status reports whether a mod with id "ae2" is loaded; this is shown apart from
        // the toggle's own value.
        root.addChild(settingRow(
                "gui.dysoncubeproject.settings.ae_network.title",
                "gui.dysoncubeproject.settings.ae_network.description",
                "gui.dysoncubeproject.settings.detected",
                DCPUiTheme.CYAN,
                aeButton,
                ModList.get().isLoaded("ae2")));

        // This uses the same placeholder-then-setOnClick pattern as the AE button, but against
        // VMP_PERFORMANCE_LOGGING and with the purple accent.
        final var vmpButton = DCPUiComponents.button(vmpLoggingLabel(), DCPUiTheme.PURPLE, () -> {});
        vmpButton.layout(layout -> layout.width(240).height(24));
        vmpButton.setOnClick(event -> {
            DCPConfig.VMP_PERFORMANCE_LOGGING.set(!DCPConfig.VMP_PERFORMANCE_LOGGING.get());
            DCPConfig.VMP_PERFORMANCE_LOGGING.save();
            vmpButton.setText(vmpLoggingLabel());
        });
        root.addChild(settingRow(
                "gui.dysoncubeproject.settings.vmp_logging.title",
                "gui.dysoncubeproject.settings.vmp_logging.description",
                "gui.dysoncubeproject.settings.detected",
                DCPUiTheme.PURPLE,
                vmpButton,
                ModList.get().isLoaded("vmp")));

        final var footer = new ForgeUI.UIElement();
        // flexGrow(1) gives the footer whatever column height is left after the fixed-height
        // title, subtitle and rows.
        footer.layout(layout -> layout.widthPercent(100).flexGrow(1).flexDirection(ForgeUI.FlexDirection.ROW));
        final var done = DCPUiComponents.button(Component.m_237115_("gui.dysoncubeproject.settings.done"),
                DCPUiTheme.CYAN,
                () -> Minecraft.m_91087_().m_91152_(parent));
        done.layout(layout -> layout.width(120).height(22));
        footer.addChild(done);
        root.addChild(footer);
        // The 560 and 280 passed here match the root's own width and height set above.
        return DCPModularUIScreen.responsiveUi(
                root,
                560,
                280);
    }

    /**
     * Lays out one card row: a text column that grows to fill the width, an 80-wide status label,
     * and the caller's control.
     */
    private static ForgeUI.UIElement settingRow(
            final String title,
            final String description,
            final String detectedKey,
            final int accent,
            final ForgeUI.Button control,
            final boolean detected) {
        final var row = DCPUiComponents.card(accent);
        row.layout(layout -> layout
                .widthPercent(100)
                .height(72)
                .paddingAll(7)
                .flexDirection(ForgeUI.FlexDirection.ROW));
        final var text = new ForgeUI.UIElement();
        text.layout(layout -> layout.flexGrow(1).heightPercent(100).flexDirection(ForgeUI.FlexDirection.COLUMN));
        final var heading = DCPUiComponents.label(Component.m_237115_(title), DCPUiTheme.TEXT, 9.0F);
        heading.layout(layout -> layout.widthPercent(100).height(15));
        final var body = DCPUiComponents.wrappedLabel(Component.m_237115_(description), DCPUiTheme.TEXT_MUTED, 7.0F);
        body.layout(layout -> layout.widthPercent(100).flexGrow(1));
        text.addChildren(heading, body);
        // The detected flag is worded with the same on/off keys as the toggles, through enabled.
        final var status = DCPUiComponents.label(
                Component.m_237110_(detectedKey, enabled(detected)),
                DCPUiTheme.TEXT_MUTED,
                7.0F);
        status.layout(layout -> layout.width(80).height(18));
        // Only a left margin is added here, so the size the caller set on the control (240x24 for
        // both toggles) is kept.
        control.layout(layout -> layout.marginLeft(6));
        row.addChildren(text, status, control);
        return row;
    }

    private static Component aeNetworkLabel() {
        return Component.m_237110_("gui.dysoncubeproject.settings.ae_network.button",
                enabled(DCPConfig.AE_NETWORK_ENABLED.get()));
    }

    private static Component vmpLoggingLabel() {
        return Component.m_237110_("gui.dysoncubeproject.settings.vmp_logging.button",
                enabled(DCPConfig.VMP_PERFORMANCE_LOGGING.get()));
    }

    /**
     * Maps true to the "options.on" key and false to "options.off".
     */
    private static Component enabled(final boolean value) {
        return Component.m_237115_(value ? "options.on" : "options.off");
    }

}
