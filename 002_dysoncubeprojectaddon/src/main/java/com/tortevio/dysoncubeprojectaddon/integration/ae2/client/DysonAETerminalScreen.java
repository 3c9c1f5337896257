package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.style.ScreenStyle;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;

import net.minecraft.client.gui.components.Button;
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
