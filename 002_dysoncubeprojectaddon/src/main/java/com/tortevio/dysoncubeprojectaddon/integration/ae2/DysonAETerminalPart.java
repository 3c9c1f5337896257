package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.parts.IPartItem;
import appeng.parts.reporting.AbstractTerminalPart;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/**
 * The Dyson AE terminal: an ME terminal part whose menu adds the batch workbench
 * (DysonAETerminalMenu, opened through the opener DysonAETerminalMenus registers). The menu names
 * its workbench orders by the host position and side, so the part keeps no state of its own.
 */
public final class DysonAETerminalPart extends AbstractTerminalPart {
    public DysonAETerminalPart(IPartItem<?> partItem) {
        super(partItem);
    }

    /** Every player gets the Dyson terminal menu instead of AE2's plain one. */
    @Override
    public MenuType<?> getMenuType(Player player) {
        return AE2Integration.DYSON_AE_TERMINAL_MENU.get();
    }
}
