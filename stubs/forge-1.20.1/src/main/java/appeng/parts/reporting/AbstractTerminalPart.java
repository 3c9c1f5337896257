// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.parts.reporting;

import appeng.api.parts.IPartItem;
import appeng.api.storage.ITerminalHost;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;
import appeng.parts.AEBasePart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.phys.Vec3;

/** A terminal part: using it opens its menu for the player (on the server). */
public abstract class AbstractTerminalPart extends AEBasePart implements ITerminalHost {
    public AbstractTerminalPart(IPartItem<?> partItem) {
        super(partItem);
    }

    /** The menu this terminal opens for the player. */
    public abstract MenuType<?> getMenuType(Player player);

    @Override
    public boolean onPartActivate(Player player, InteractionHand hand, Vec3 pos) {
        if (!player.m_9236_().f_46443_) MenuOpener.open(getMenuType(player), player, MenuLocators.forPart(this));
        return true;
    }
}
