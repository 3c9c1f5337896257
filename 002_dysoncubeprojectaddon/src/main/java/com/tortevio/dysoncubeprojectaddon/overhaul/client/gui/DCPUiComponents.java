/*
 * Factory helpers that create ForgeUI elements pre-styled with DCPUiTheme colours and bordered
 * rectangle textures. label and button pass their font sizes through
 * DCPUiScale.pixelAlignedFontSize so text lands on whole physical pixels, and wrappedLabel builds
 * on label. Button textures are set in one place, setButtonTextures, which both button and
 * setNavigationState share.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import net.minecraft.network.chat.Component;

/** Reusable ForgeUI building blocks that keep DCP screens visually consistent. */
public final class DCPUiComponents {
    private DCPUiComponents() {}

    public static ForgeUI.UIElement panel(final int accent) {
        final var panel = new ForgeUI.UIElement();
        panel.style(style -> style.backgroundTexture(borderedTexture(DCPUiTheme.SURFACE, accent)));
        return panel;
    }

    /**
     * A card uses the raised surface with a column layout and 8 padding; callers may relayout it,
     * as settingRow does with ROW and 7 padding.
     */
    public static ForgeUI.UIElement card(final int accent) {
        final var card = new ForgeUI.UIElement();
        card.layout(layout -> layout.paddingAll(8).flexDirection(ForgeUI.FlexDirection.COLUMN));
        card.style(style -> style.backgroundTexture(borderedTexture(DCPUiTheme.SURFACE_RAISED, accent)));
        return card;
    }

    /**
     * Every texture made here has a 1-unit stroke in the border colour around the fill.
     */
    static ForgeUI.RectTexture borderedTexture(final int fill, final int border) {
        return ForgeUI.RectTexture.of(fill).setStroke(1).setBorderColor(border);
    }

    public static ForgeUI.Label label(final Component text, final int color, final float fontSize) {
        final var label = new ForgeUI.Label();
        label.setText(text);
        label.textStyle(style -> style
                .textColor(color)
                .fontSize(DCPUiScale.pixelAlignedFontSize(fontSize))
                .textWrap(ForgeUI.TextWrap.WRAP)
                .adaptiveHeight(true)
                .textAlignVertical(ForgeUI.Vertical.CENTER));
        return label;
    }

    /**
     * On top of label's settings, this adds 2 units of line spacing.
     */
    public static ForgeUI.Label wrappedLabel(final Component text, final int color, final float fontSize) {
        final var label = label(text, color, fontSize);
        label.textStyle(style -> style.textWrap(ForgeUI.TextWrap.WRAP).lineSpacing(2.0F));
        return label;
    }

    /**
     * The default height of 22 can be changed by the caller's own layout. The action runs from a
     * click handler that a later setOnClick call replaces.
     */
    public static ForgeUI.Button button(final Component text, final int accent, final Runnable action) {
        final var button = new ForgeUI.Button();
        button.setText(text);
        button.layout(layout -> layout.height(22).paddingHorizontal(4));
        button.textStyle(style -> style
                .textColor(DCPUiTheme.TEXT)
                .fontSize(DCPUiScale.pixelAlignedFontSize(9.0F))
                .textWrap(ForgeUI.TextWrap.WRAP)
                .textAlignHorizontal(ForgeUI.Horizontal.CENTER)
                .textAlignVertical(ForgeUI.Vertical.CENTER));
        setButtonTextures(button, accent, false);
        button.setOnClick(event -> action.run());
        return button;
    }

    /**
     * A selected button is deactivated and gets the full text colour; an unselected one is active
     * with muted text.
     */
    public static void setNavigationState(final ForgeUI.Button button, final int accent, final boolean selected) {
        button.setActive(!selected);
        button.textStyle(style -> style.textColor(selected ? DCPUiTheme.TEXT : DCPUiTheme.TEXT_MUTED));
        setButtonTextures(button, accent, selected);
    }

    /**
     * The base texture depends on selection, hover always uses the accent border, and pressed
     * always uses a PURPLE border whatever the accent.
     */
    private static void setButtonTextures(final ForgeUI.Button button, final int accent, final boolean selected) {
        final int baseColor = selected ? DCPUiTheme.SURFACE_SELECTED : DCPUiTheme.SURFACE_RAISED;
        final int baseBorder = selected ? accent : DCPUiTheme.BORDER;
        button.buttonStyle(style -> style
                .baseTexture(borderedTexture(baseColor, baseBorder))
                .hoverTexture(borderedTexture(DCPUiTheme.SURFACE_SELECTED, accent))
                .pressedTexture(borderedTexture(DCPUiTheme.SURFACE_SELECTED, DCPUiTheme.PURPLE)));
    }
}
