// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.implementations;

import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.AEBaseContainer;
import appeng.container.PrimaryGui;
import appeng.core.sync.GuiBridge;
import appeng.parts.reporting.PartTerminal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;

/**
 * An ME terminal's container: each {@link #func_75142_b()} on the server takes a snapshot of the grid's items, then
 * fluids, which the screen shows ({@link #getDisplayedStacks()}).
 */
public class ContainerMEMonitorable extends AEBaseContainer {
    private final PartTerminal host;
    private List<IAEStack<?>> displayed = new ArrayList<>();

    public ContainerMEMonitorable(InventoryPlayer ip, PartTerminal host) {
        this(ip, host, true);
    }

    protected ContainerMEMonitorable(InventoryPlayer ip, PartTerminal host, boolean bindInventory) {
        super(ip, host);
        this.host = host;
        if (bindInventory) bindPlayerInventory(ip, 0, 140);
    }

    /** The stacks of the last snapshot. */
    public List<IAEStack<?>> getDisplayedStacks() { return displayed; }

    /** Goes back to this terminal's screen. */
    public PrimaryGui createPrimaryGui() {
        return new PrimaryGui(GuiBridge.GUI_ME, host.getPrimaryGuiIcon(),
                host.getHost() == null ? null : host.getHost().getTile(), host.getSide());
    }

    @Override
    public void func_75142_b() {
        if (!getInventoryPlayer().field_70458_d.field_70170_p.field_72995_K) {
            List<IAEStack<?>> snapshot = new ArrayList<>();
            IMEMonitor<IAEItemStack> items = host.getItemInventory();
            IMEMonitor<IAEFluidStack> fluids = host.getFluidInventory();
            if (items != null) for (IAEItemStack stack : items.getStorageList()) snapshot.add(stack.copy());
            if (fluids != null) for (IAEFluidStack stack : fluids.getStorageList()) snapshot.add(stack.copy());
            displayed = snapshot;
            // The list reaches the container of the player's screen, when it has one of its own, as the packets would.
            if (getInventoryPlayer().field_70458_d instanceof EntityPlayerMP player && player.field_71070_bA == this
                    && player.clientContainer instanceof ContainerMEMonitorable client) {
                client.displayed = new ArrayList<>(snapshot);
            }
        }
        super.func_75142_b();
    }
}
