/*
 * Behaves like AE2's pattern encoding terminal except that it opens the Dyson encoding menu type,
 * whose factory and opener are registered in DysonPatternEncodingMenus.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.parts.IPartItem;
import appeng.parts.encoding.PatternEncodingTerminalPart;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/** AE2 pattern encoding terminal that opens the Dyson encoding menu. */
public final class DysonPatternEncodingTerminalPart extends PatternEncodingTerminalPart {
    public DysonPatternEncodingTerminalPart(IPartItem<?> partItem) {
        super(partItem);
    }

    /**
     * Every player gets the Dyson menu type, so encoding from this part always runs through
     * DysonPatternEncodingMenu.encode.
     */
    @Override
    public MenuType<?> getMenuType(Player player) {
        return AE2Integration.DYSON_PATTERN_ENCODING_MENU.get();
    }
}
