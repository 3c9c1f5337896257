// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.entity.RenderItem;

/** A 22x22 tab on the panel's edge (to another screen); its icon and message are not kept (nothing reads them). */
public class GuiTabButton extends GuiButton {
    public GuiTabButton(int x, int y, int iconIndex, String message, RenderItem itemRenderer) {
        super(0, x, y, 22, 22, "");
    }
}
