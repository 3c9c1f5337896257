// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.me.common;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.storage.ILinkStatus;
import appeng.api.storage.ITerminalHost;
import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocator;
import appeng.menu.locator.MenuLocators;
import appeng.menu.me.crafting.CraftingStatusMenu;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.NetworkHooks;

/** The menu of an ME terminal: the player's view of a network's storage. */
public class MEStorageMenu extends AEBaseMenu {
    private static final String CRAFTING_STATUS = "craftingStatus";

    /**
     * AE2's own ME terminal menu (TerminalPart); the type, its opener and its screen are set up when this class
     * loads, as AE2 sets up its menus and screens at start.
     */
    public static final MenuType<MEStorageMenu> TYPE = IForgeMenuType.create((id, inventory, buffer) ->
            create(id, inventory, MenuLocators.readFromPacket(buffer)));

    static {
        MenuOpener.addOpener(TYPE, (player, locator, fromSubMenu) -> {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || locator.locate(player, ITerminalHost.class) == null) return false;
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider((id, inventory, ignored) ->
                    create(id, inventory, locator), Component.m_237115_("gui.ae2.Terminal")),
                    buffer -> MenuLocators.writeToPacket(buffer, locator));
            return true;
        });
        MenuScreens.m_96206_(TYPE, (MEStorageMenu menu, Inventory inventory, Component title) ->
                new MEStorageScreen<>(menu, inventory, title, new ScreenStyle("/screens/terminals/terminal.json")));
    }

    private final ITerminalHost host;

    public MEStorageMenu(MenuType<?> menuType, int id, Inventory playerInventory, ITerminalHost host) {
        super(menuType, id, playerInventory, host);
        this.host = host;
        registerClientAction(CRAFTING_STATUS, this::showCraftingStatus);
    }

    /**
     * The terminal's crafting status button: the server opens the crafting status menu on the terminal's host.
     */
    public void showCraftingStatus() {
        if (isClientSide()) {
            sendClientAction(CRAFTING_STATUS);
        } else if (getLocator() != null) {
            MenuOpener.open(CraftingStatusMenu.TYPE, getPlayer(), getLocator());
        }
    }

    @Override
    public void m_38946_() {
        broadcastChanges();
    }

    /** The change broadcast under the name AE2 gives it ({@code m_38946_} runs it). */
    public void broadcastChanges() {
        super.m_38946_();
    }

    private static MEStorageMenu create(int id, Inventory inventory, MenuLocator locator) {
        MEStorageMenu menu = new MEStorageMenu(TYPE, id, inventory, locator.locate(inventory.f_35978_, ITerminalHost.class));
        menu.setLocator(locator);
        return menu;
    }

    /** The terminal's node, or null. */
    public IGridNode getNetworkNode() {
        return host instanceof IActionHost actionHost ? actionHost.getActionableNode() : null;
    }

    /** Whether the terminal is on an active network. */
    public boolean canInteractWithGrid() {
        IGridNode node = getNetworkNode();
        return node != null && node.isActive();
    }

    /** Connected while the terminal is on an active network. */
    public ILinkStatus getLinkStatus() {
        boolean connected = canInteractWithGrid();
        return () -> connected;
    }
}
