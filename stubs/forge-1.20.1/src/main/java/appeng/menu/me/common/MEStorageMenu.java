// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.me.common;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.storage.ILinkStatus;
import appeng.api.storage.ITerminalHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;
import appeng.menu.me.crafting.CraftingStatusMenu;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** The menu of an ME terminal: the player's view of a network's storage. */
public class MEStorageMenu extends AEBaseMenu {
    private static final String CRAFTING_STATUS = "craftingStatus";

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
