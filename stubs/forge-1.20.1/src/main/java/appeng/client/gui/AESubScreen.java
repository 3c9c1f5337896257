// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui;

import appeng.client.gui.style.ScreenStyle;
import appeng.menu.AEBaseMenu;
import net.minecraft.network.chat.Component;

/** A screen opened from another AE screen on the same menu; it can return to its parent. */
public abstract class AESubScreen<C extends AEBaseMenu, P extends AEBaseScreen<C>> extends AEBaseScreen<C> {
    private final P parent;

    public AESubScreen(P parent, String stylePath) {
        super(parent.m_6262_(), parent.m_6262_().getPlayerInventory(), Component.m_237119_(), new ScreenStyle(stylePath));
        this.parent = parent;
    }

    public P getParent() {
        return parent;
    }

    protected final void returnToParent() {
        switchToScreen(parent);
    }
}
