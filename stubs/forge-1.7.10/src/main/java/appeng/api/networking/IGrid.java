// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking;

import java.util.Set;

import appeng.api.networking.events.MENetworkEvent;

/** A set of connected nodes with one cache per cache type. */
public interface IGrid {
    /** The cache registered for that interface (IStorageGrid, IEnergyGrid, ICraftingGrid, ISecurityGrid). */
    <C extends IGridCache> C getCache(Class<? extends IGridCache> type);

    Iterable<IGridNode> getNodes();

    /** The nodes whose machine is exactly of that class. */
    Iterable<IGridNode> getMachines(Class<? extends IGridHost> type);

    Set<Class<? extends IGridHost>> getMachinesClasses();

    /** Calls every node machine's @MENetworkEventSubscribe method taking this event's class. */
    MENetworkEvent postEvent(MENetworkEvent event);

    boolean isEmpty();
}
