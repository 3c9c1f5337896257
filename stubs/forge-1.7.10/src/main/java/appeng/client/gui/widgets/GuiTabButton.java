// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.entity.RenderItem;

/** A 22x22 tab on the panel's edge (to another screen), with an icon and a message. */
public class GuiTabButton extends GuiButton {
    private final int iconIndex;
    private final String message;

    public GuiTabButton(int x, int y, int iconIndex, String message, RenderItem itemRenderer) {
        super(0, x, y, 22, 22, "");
        this.iconIndex = iconIndex;
        this.message = message;
    }

    public int getIconIndex() { return iconIndex; }

    public String getMessage() { return message; }
}
