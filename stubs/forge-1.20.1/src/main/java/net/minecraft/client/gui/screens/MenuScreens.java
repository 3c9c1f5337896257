// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The client screen registered for each menu type; {@link #openOnClient} shows it when the server opens a menu. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    private static final ThreadLocal<Boolean> CREATING_CLIENT_MENU = ThreadLocal.withInitial(() -> false);

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /**
     * The client's handling of the server opening a menu: when a screen is registered for the type, the client makes
     * its own menu from the type (same container id, reading the extra data), makes it its player's open menu and
     * shows the screen; nothing otherwise. The client player is Minecraft's player, or the server player when none is
     * set (one JVM plays both); the open menu is only replaced on a player other than the server one.
     */
    public static void openOnClient(Player serverPlayer, MenuType<?> type, int containerId, Component title,
                                    FriendlyByteBuf extraData) {
        ScreenConstructor<?, ?> constructor = SCREENS.get(type);
        if (constructor == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_ != null ? minecraft.f_91074_ : serverPlayer;
        Inventory inventory = player.m_150109_();
        AbstractContainerMenu menu;
        CREATING_CLIENT_MENU.set(true);
        try {
            menu = type.create(containerId, inventory, extraData);
        } finally {
            CREATING_CLIENT_MENU.set(false);
        }
        if (player != serverPlayer) {
            player.f_36096_ = menu;
            player.containerMenu = menu;
        }
        minecraft.m_91152_(create(constructor, menu, inventory, title));
    }

    /**
     * Whether the menu being constructed now is the client's copy: when one JVM plays both sides with the server
     * player, the player's level can't tell the two copies apart.
     */
    public static boolean isCreatingClientMenu() {
        return CREATING_CLIENT_MENU.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractContainerMenu> Screen create(ScreenConstructor<T, ?> constructor,
                                                                   AbstractContainerMenu menu, Inventory inventory,
                                                                   Component title) {
        return constructor.m_96214_((T) menu, inventory, title);
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
