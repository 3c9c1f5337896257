// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.GuiButton;

/** A 16x16 button showing one setting's current value. */
public class GuiImgButton extends GuiButton {
    private final Enum<?> setting;
    private Enum<?> currentValue;

    public GuiImgButton(int x, int y, Enum<?> setting, Enum<?> value) {
        super(0, x, y, 16, 16, "");
        this.setting = setting;
        this.currentValue = value;
    }

    public Enum<?> getSetting() { return setting; }

    public Enum<?> getCurrentValue() { return currentValue; }

    public void set(Enum<?> value) { currentValue = value; }
}
