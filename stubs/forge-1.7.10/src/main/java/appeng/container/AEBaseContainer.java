// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container;

import appeng.api.config.SecurityPermissions;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.networking.security.PlayerSource;
import appeng.container.sync.SyncRegistrar;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Base AE container: the player's inventory, the target it was opened on (a tile or part), the target's grid node
 * and the named sync channels. It stays usable until {@link #setValidContainer}(false).
 */
public abstract class AEBaseContainer extends Container {
    private final InventoryPlayer inventoryPlayer;
    private final Object target;
    private final BaseActionSource actionSource;
    private final SyncRegistrar syncRegistrar = new SyncRegistrar(this);
    private PrimaryGui primaryGui;
    private boolean validContainer = true;

    public AEBaseContainer(InventoryPlayer inventoryPlayer, Object target) {
        this.inventoryPlayer = inventoryPlayer;
        this.target = target;
        this.actionSource = new PlayerSource(inventoryPlayer.field_70458_d,
                target instanceof IActionHost host ? host : null);
    }

    public InventoryPlayer getInventoryPlayer() { return inventoryPlayer; }

    public Object getTarget() { return target; }

    public BaseActionSource getActionSource() { return actionSource; }

    public SyncRegistrar syncRegistrar() { return syncRegistrar; }

    /** Not kept: nothing reads it back. */
    public void setOpenContext(ContainerOpenContext context) {}

    public PrimaryGui getPrimaryGui() { return primaryGui; }

    public void setPrimaryGui(PrimaryGui gui) { primaryGui = gui; }

    public void setValidContainer(boolean valid) { validContainer = valid; }

    /** The target's node: its actionable node, else its node on the unknown side; null without one. */
    public IGridNode getNetworkNode() {
        if (target instanceof IActionHost host) return host.getActionableNode();
        if (target instanceof IGridHost host) return host.getGridNode(ForgeDirection.UNKNOWN);
        return null;
    }

    /** The player may do this on the target's grid (which is powered, if asked). */
    public boolean hasAccess(SecurityPermissions permission, boolean requirePower) {
        IGridNode node = getNetworkNode();
        IGrid grid = node == null ? null : node.getGrid();
        if (grid == null) return false;
        if (requirePower) {
            IEnergyGrid energy = grid.getCache(IEnergyGrid.class);
            if (energy == null || !energy.isNetworkPowered()) return false;
        }
        ISecurityGrid security = grid.getCache(ISecurityGrid.class);
        return security == null || security.hasPermission(inventoryPlayer.field_70458_d, permission);
    }

    /** Closes (invalidates) the container when the player lost the permission. */
    public void verifyPermissions(SecurityPermissions permission, boolean requirePower) {
        if (!hasAccess(permission, requirePower)) setValidContainer(false);
    }

    /** The 27 main slots at (8 + offsetX, offsetY) and the hotbar 58 px lower. */
    protected void bindPlayerInventory(InventoryPlayer inventory, int offsetX, int offsetY) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                func_75146_a(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18 + offsetX, offsetY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            func_75146_a(new Slot(inventory, col, 8 + col * 18 + offsetX, offsetY + 58));
        }
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return validContainer;
    }
}
