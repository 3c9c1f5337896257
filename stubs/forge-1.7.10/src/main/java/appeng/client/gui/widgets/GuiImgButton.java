// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.GuiButton;

/** A 16x16 button showing one setting's current value; setting and value are not kept (nothing reads them). */
public class GuiImgButton extends GuiButton {
    public GuiImgButton(int x, int y, Enum<?> setting, Enum<?> value) {
        super(0, x, y, 16, 16, "");
    }

    public void set(Enum<?> value) {}
}
