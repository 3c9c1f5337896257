// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.implementations;

import appeng.container.AEBaseContainer;
import appeng.helpers.IPriorityHost;

import net.minecraft.entity.player.InventoryPlayer;

/** The priority screen's container: reads and sets its host's priority. */
public class ContainerPriority extends AEBaseContainer {
    private final IPriorityHost host;

    public ContainerPriority(InventoryPlayer ip, IPriorityHost host) {
        super(ip, host);
        this.host = host;
    }

    public void setPriority(int priority) { host.setPriority(priority); }
}
