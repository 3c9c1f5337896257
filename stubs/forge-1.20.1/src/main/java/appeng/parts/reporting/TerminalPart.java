// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.parts.reporting;

import appeng.api.parts.IPartItem;
import appeng.menu.me.common.MEStorageMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/** AE2's ME terminal: opens the view of its network's storage. */
public class TerminalPart extends AbstractTerminalPart {
    public TerminalPart(IPartItem<?> partItem) {
        super(partItem);
    }

    @Override
    public MenuType<?> getMenuType(Player player) {
        return MEStorageMenu.TYPE;
    }
}
