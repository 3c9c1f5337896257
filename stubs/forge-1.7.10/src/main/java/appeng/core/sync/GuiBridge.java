// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.core.sync;

import appeng.api.config.SecurityPermissions;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.parts.IPart;
import appeng.client.gui.implementations.GuiMEMonitorable;
import appeng.client.gui.implementations.GuiPatternTerm;
import appeng.container.implementations.ContainerMEMonitorable;
import appeng.container.implementations.ContainerPatternTerm;
import appeng.container.implementations.ContainerPriority;
import appeng.helpers.IPriorityHost;
import appeng.parts.reporting.PartPatternTerminal;
import appeng.parts.reporting.PartTerminal;
import appeng.util.Platform;

import java.util.function.BiFunction;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The AE screens: each builds its container (server) and its GUI (client) for a target, and names the security
 * permission a player needs on the target's grid to open it.
 */
public enum GuiBridge {
    GUI_ME(null,
            (ip, target) -> target instanceof PartTerminal part ? new ContainerMEMonitorable(ip, part) : null,
            (ip, target) -> target instanceof PartTerminal part
                    ? new GuiMEMonitorable(ip, part, new ContainerMEMonitorable(ip, part)) : null),
    GUI_PATTERN_TERMINAL(SecurityPermissions.CRAFT,
            (ip, target) -> target instanceof PartPatternTerminal part ? new ContainerPatternTerm(ip, part, true) : null,
            (ip, target) -> target instanceof PartPatternTerminal part
                    ? new GuiPatternTerm(ip, part, new ContainerPatternTerm(ip, part, true)) : null),
    GUI_INTERFACE(SecurityPermissions.BUILD, (ip, target) -> null, (ip, target) -> null),
    GUI_PRIORITY(SecurityPermissions.BUILD,
            (ip, target) -> target instanceof IPriorityHost host ? new ContainerPriority(ip, host) : null,
            (ip, target) -> null);

    private final SecurityPermissions permission;
    private final BiFunction<InventoryPlayer, Object, Object> container;
    private final BiFunction<InventoryPlayer, Object, Object> gui;

    GuiBridge(SecurityPermissions permission, BiFunction<InventoryPlayer, Object, Object> container,
            BiFunction<InventoryPlayer, Object, Object> gui) {
        this.permission = permission;
        this.container = container;
        this.gui = gui;
    }

    /** The server container for the target, or null when this screen has none for it. */
    public Object ConstructContainer(InventoryPlayer inventory, ForgeDirection side, Object target) {
        return container.apply(inventory, target);
    }

    /** The client GUI for the target, or null when this screen has none for it. */
    public Object ConstructGui(InventoryPlayer inventory, ForgeDirection side, Object target) {
        return gui.apply(inventory, target);
    }

    /**
     * The player holds this screen's permission on the grid of the tile (or of its part on that side). Targets without
     * a grid or grids without security allow everyone.
     */
    public boolean hasPermissions(TileEntity te, int x, int y, int z, ForgeDirection side, EntityPlayer player) {
        if (permission == null) return true;
        Object host = te;
        IPart part = te == null ? null : Platform.getPartFromTE(te, side);
        if (part != null) host = part;
        IGridNode node = null;
        if (host instanceof IActionHost action) node = action.getActionableNode();
        else if (host instanceof IGridHost gridHost) node = gridHost.getGridNode(side);
        IGrid grid = node == null ? null : node.getGrid();
        ISecurityGrid security = grid == null ? null : grid.getCache(ISecurityGrid.class);
        return security == null || security.hasPermission(player, permission);
    }
}
