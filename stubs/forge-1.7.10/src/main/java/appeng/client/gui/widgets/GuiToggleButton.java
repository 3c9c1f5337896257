// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.GuiButton;

/** A 16x16 on/off button; its icons, name, hint and state are not kept (nothing reads them). */
public class GuiToggleButton extends GuiButton {
    public GuiToggleButton(int x, int y, int on, int off, String name, String hint) {
        super(0, x, y, 16, 16, "");
    }

    public void setState(boolean isOn) {}
}
