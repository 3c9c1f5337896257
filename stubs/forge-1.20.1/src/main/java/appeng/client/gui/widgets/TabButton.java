// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A tab along a screen's edge. */
public class TabButton extends Button {
    public TabButton(Component message, OnPress onPress) {
        super(0, 0, 22, 22, message, onPress, DEFAULT_NARRATION);
    }
}
