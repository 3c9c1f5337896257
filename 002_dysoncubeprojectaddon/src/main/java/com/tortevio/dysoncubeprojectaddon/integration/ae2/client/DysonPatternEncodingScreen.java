/*
 * Subclasses the AE2 pattern encoding terminal screen for the addon's menu. After the base screen
 * is built, it fetches the mode-tab map through a mixin accessor and turns off the smithing-table
 * and stonecutting tabs.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.client.gui.me.items.PatternEncodingTermScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.TabButton;
import appeng.parts.encoding.EncodingMode;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternEncodingMenu;
import com.tortevio.dysoncubeprojectaddon.mixin.ae2.DysonPatternScreenAccessor;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DysonPatternEncodingScreen
        extends PatternEncodingTermScreen<DysonPatternEncodingMenu> {
    public DysonPatternEncodingScreen(
            DysonPatternEncodingMenu menu,
            Inventory playerInventory,
            Component title,
            ScreenStyle style) {
        super(menu, playerInventory, title, style);
        // The accessor is applied by mixin, so the cast goes through Object.
        Map<EncodingMode, TabButton> modeTabs =
                ((DysonPatternScreenAccessor) (Object) this).dcpAddon$getModeTabs();
        // Clearing both visible and active makes each tab neither drawn nor clickable, leaving
        // only the remaining encoding modes selectable.
        for (var mode : new EncodingMode[] {
                EncodingMode.SMITHING_TABLE,
                EncodingMode.STONECUTTING
        }) {
            modeTabs.get(mode).visible = false;
            modeTabs.get(mode).active = false;
        }
    }
}
