// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.locator;

import net.minecraft.world.entity.player.Player;

/** Finds the host of a menu again, on either side. */
public interface MenuLocator {
    /** The host if it is (still) there and of the given type, else null. */
    <T> T locate(Player player, Class<T> hostInterface);
}
