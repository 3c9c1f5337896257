// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.GuiButton;

/** A 16x16 on/off button with a name and a hint (its tooltip). */
public class GuiToggleButton extends GuiButton {
    private final int iconIdxOn;
    private final int iconIdxOff;
    private final String name;
    private final String hint;
    private boolean isActive;

    public GuiToggleButton(int x, int y, int on, int off, String name, String hint) {
        super(0, x, y, 16, 16, "");
        this.iconIdxOn = on;
        this.iconIdxOff = off;
        this.name = name;
        this.hint = hint;
    }

    public void setState(boolean isOn) { isActive = isOn; }

    public boolean getState() { return isActive; }

    /** The icon of the current state. */
    public int getIconIndex() { return isActive ? iconIdxOn : iconIdxOff; }

    public String getMessage() { return name + "\n" + hint; }
}
