package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocator;
import appeng.menu.locator.MenuLocators;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.NetworkHooks;

/**
 * Registers the Dyson encoding menu with Forge and AE2. registerOpener installs an AE2 opener
 * that, for a server player, locates the terminal part, opens a screen whose provider builds the
 * server-side menu, and writes the locator and then the returned-from-subscreen flag into the
 * opening packet. createMenuType builds the client-side menu by reading those two values in the
 * same order and locating the same part. The write order in the opener and the read order in the
 * factory must stay matched.
 */
final class DysonPatternEncodingMenus {
    private DysonPatternEncodingMenus() {}

    static MenuType<DysonPatternEncodingMenu> createMenuType() {
        return IForgeMenuType.create((id, inventory, buffer) -> {
            // Read order must mirror the write order in registerOpener: locator first, then the
            // boolean.
            MenuLocator locator = MenuLocators.readFromPacket(buffer);
            boolean returned = buffer.readBoolean();
            DysonPatternEncodingTerminalPart host = locator.locate(
                    inventory.f_35978_, DysonPatternEncodingTerminalPart.class);
            // The client cannot build the menu without its host part, so a failed lookup is an
            // error rather than a null menu.
            if (host == null) {
                throw new IllegalStateException("Dyson encoding terminal host was not found");
            }
            DysonPatternEncodingMenu menu = new DysonPatternEncodingMenu(
                    AE2Integration.DYSON_PATTERN_ENCODING_MENU.get(), id, inventory, host);
            menu.setLocator(locator);
            menu.setReturnedFromSubScreen(returned);
            return menu;
        });
    }

    static void registerOpener() {
        MenuOpener.addOpener(AE2Integration.DYSON_PATTERN_ENCODING_MENU.get(),
                (player, locator, returned) -> {
                    // Returning false tells AE2 the menu was not opened, both for non-server
                    // players and for a missing part.
                    if (!(player instanceof ServerPlayer serverPlayer)) {
                        return false;
                    }
                    DysonPatternEncodingTerminalPart host = locator.locate(
                            serverPlayer, DysonPatternEncodingTerminalPart.class);
                    if (host == null) {
                        return false;
                    }
                    // A custom name on the part becomes the screen title; otherwise the title is
                    // an empty component.
                    Component title = host.m_8077_()
                            ? host.m_7770_()
                            : Component.m_237119_();
                    NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                            (id, inventory, ignored) -> {
                                // The server menu gets the same locator and flag the client will
                                // read, so both sides point at the same part.
                                DysonPatternEncodingMenu menu = new DysonPatternEncodingMenu(
                                        AE2Integration.DYSON_PATTERN_ENCODING_MENU.get(),
                                        id, inventory, host);
                                menu.setLocator(locator);
                                menu.setReturnedFromSubScreen(returned);
                                return menu;
                            }, title), buffer -> {
                        MenuLocators.writeToPacket(buffer, locator);
                        buffer.writeBoolean(returned);
                    });
                    return true;
                });
    }
}
