// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui;

import java.util.List;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Container;

/** Base AE screen: its foreground and background are drawn by drawFG and drawBG with the panel's offset. */
public abstract class AEBaseGui extends GuiContainer {
    public AEBaseGui(Container container) {
        super(container);
    }

    public abstract void drawFG(int offsetX, int offsetY, int mouseX, int mouseY);

    public abstract void drawBG(int offsetX, int offsetY, int mouseX, int mouseY);

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        drawFG(field_147003_i, field_147009_r, mouseX, mouseY);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        drawBG(field_147003_i, field_147009_r, mouseX, mouseY);
    }

    /** A tooltip with the screen's font. */
    protected void drawHoveringText(List<String> lines, int x, int y) {
        drawHoveringText(lines, x, y, field_146289_q);
    }
}
