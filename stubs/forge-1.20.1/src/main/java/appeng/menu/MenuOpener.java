// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu;

import java.util.HashMap;
import java.util.Map;

import appeng.menu.locator.MenuLocator;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/** Opens AE menus by type through the opener registered for that type. */
public final class MenuOpener {
    private static final Map<MenuType<?>, Opener> OPENERS = new HashMap<>();

    private MenuOpener() {
    }

    public static void addOpener(MenuType<?> type, Opener opener) {
        OPENERS.put(type, opener);
    }

    /** False when no opener is registered for the type or the opener declines. */
    public static boolean open(MenuType<?> type, Player player, MenuLocator locator) {
        return open(type, player, locator, false);
    }

    private static boolean open(MenuType<?> type, Player player, MenuLocator locator, boolean fromSubMenu) {
        Opener opener = OPENERS.get(type);
        return opener != null && opener.open(player, locator, fromSubMenu);
    }

    @FunctionalInterface
    public interface Opener {
        boolean open(Player player, MenuLocator locator, boolean fromSubMenu);
    }
}
