package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.style.StyleManager;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2Integration;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Dyson AE terminal: AE2's ME terminal screen plus a toolbar left of the panel that opens the
 * batch workbench's catalog ("ℵ₀") and its order list. The workbench screens return here.
 */
public class DysonAETerminalScreen extends MEStorageScreen<DysonAETerminalMenu> {
    public DysonAETerminalScreen(DysonAETerminalMenu menu, Inventory playerInventory, Component title,
                                 ScreenStyle style) {
        super(menu, playerInventory, title, style);
    }

    /**
     * Registers the screens of the three Dyson AE menus (terminal, pattern encoding terminal, pattern
     * provider); called once from client setup. The two terminals use AE2's own terminal styles.
     */
    public static void registerScreens() {
        MenuScreens.m_96206_(AE2Integration.DYSON_AE_TERMINAL_MENU.get(), (menu, inventory, title) ->
                new DysonAETerminalScreen(menu, inventory, title, style("/screens/terminals/terminal.json")));
        MenuScreens.m_96206_(AE2Integration.DYSON_PATTERN_ENCODING_MENU.get(), (menu, inventory, title) ->
                new DysonPatternEncodingScreen(menu, inventory, title,
                        style("/screens/terminals/pattern_encoding_terminal.json")));
        MenuScreens.m_96206_(AE2Integration.DYSON_PATTERN_PROVIDER_MENU.get(), DysonPatternProviderScreen::new);
    }

    private static ScreenStyle style(String path) {
        try {
            return StyleManager.loadStyleDoc(path);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read screen style " + path, e);
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // An 18 px column 20 px left of the panel, one button under the other.
        int x = getGuiLeft() - 20;
        int y = getGuiTop() + 6;
        m_142416_(Button.m_253074_(Component.m_237113_("ℵ₀"),
                        ignored -> switchToScreen(new DysonWorkbenchScreen(this, "catalog|0|")))
                .m_252987_(x, y, 18, 18)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("≡"),
                        ignored -> switchToScreen(new DysonWorkbenchScreen(this, "orders|0")))
                .m_252987_(x, y + 19, 18, 18)
                .m_253136_());
    }
}
