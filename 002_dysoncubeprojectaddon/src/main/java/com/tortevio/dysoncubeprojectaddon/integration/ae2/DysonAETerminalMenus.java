/*
 * Wires the Dyson AE terminal menu on both sides. The server opener locates the terminal part and
 * opens the screen. It writes the menu locator and a returned-from-sub-screen flag into the open
 * packet. The client factory reads those two values back in the same order, locates the same part,
 * and builds a matching menu.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.NetworkHooks;

/** Registration-time menu wiring for the custom Dyson AE terminal. */
final class DysonAETerminalMenus {
    private DysonAETerminalMenus() {}

    static MenuType<DysonAETerminalMenu> createMenuType() {
        return IForgeMenuType.create((id, inventory, buffer) -> {
            var locator = MenuLocators.readFromPacket(buffer);
            // Must be read after the locator, mirroring the write order in registerOpener.
            boolean returned = buffer.readBoolean();
            DysonAETerminalPart part = locator.locate(inventory.f_35978_, DysonAETerminalPart.class);
            // Unlike the server opener, which returns false, the client cannot decline, so a
            // missing host is fatal.
            if (part == null) throw new IllegalStateException("Dyson terminal host was not found");
            DysonAETerminalMenu menu = new DysonAETerminalMenu(AE2Integration.DYSON_AE_TERMINAL_MENU.get(), id, inventory, part);
            menu.setLocator(locator);
            menu.setReturnedFromSubScreen(returned);
            return menu;
        });
    }

    static void registerOpener() {
        // Returns false, opening nothing, for players that are not ServerPlayer or when the
        // locator finds no terminal part.
        MenuOpener.addOpener(AE2Integration.DYSON_AE_TERMINAL_MENU.get(), (player, locator, returned) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                DysonAETerminalPart part = locator.locate(player, DysonAETerminalPart.class);
                if (part == null) return false;
                // The title is part.m_7770_() when part.m_8077_() is true, otherwise
                // Component.m_237119_().
                net.minecraft.network.chat.Component title = part.m_8077_()
                        ? part.m_7770_() : net.minecraft.network.chat.Component.m_237119_();
                NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider((id, playerInventory, ignored) -> {
                    DysonAETerminalMenu menu = new DysonAETerminalMenu(
                            AE2Integration.DYSON_AE_TERMINAL_MENU.get(), id, playerInventory, part);
                    menu.setLocator(locator);
                    menu.setReturnedFromSubScreen(returned);
                    return menu;
                }, title), buffer -> { MenuLocators.writeToPacket(buffer, locator); buffer.writeBoolean(returned); });
                return true;
            }
            return false;
        });
    }
}
