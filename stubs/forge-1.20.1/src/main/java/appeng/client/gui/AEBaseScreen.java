// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui;

import appeng.client.gui.style.BackgroundGenerator;
import appeng.client.gui.style.ScreenStyle;
import appeng.menu.AEBaseMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Base of AE screens: a container screen with a style whose background is drawn by drawBG. */
public abstract class AEBaseScreen<T extends AEBaseMenu> extends AbstractContainerScreen<T> {
    private final ScreenStyle style;

    public AEBaseScreen(T menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title);
        this.style = style;
    }

    public ScreenStyle getStyle() {
        return style;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawBG(graphics, f_97735_, f_97736_, mouseX, mouseY, partialTick);
    }

    public void drawBG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY, float partialTicks) {
        BackgroundGenerator.draw(f_97726_, f_97727_, graphics, offsetX, offsetY);
    }

    /** Shows another screen in place of this one, keeping the menu open. */
    protected void switchToScreen(Screen screen) {
        Minecraft.m_91087_().m_91152_(screen);
    }
}
