// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.cache;

import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.MEMonitorHandler;
import appeng.api.storage.data.IAEStack;
import appeng.me.storage.NetworkInventoryHandler;

/** The grid's monitor for one stack type: reads and writes go through its NetworkInventoryHandler. */
public class NetworkMonitor<T extends IAEStack<T>> extends MEMonitorHandler<T> {
    private final NetworkInventoryHandler<T> handler;

    public NetworkMonitor(NetworkInventoryHandler<T> handler) {
        super(handler);
        this.handler = handler;
    }

    @Override public IMEInventoryHandler<T> getHandler() {
        return handler;
    }

    /** Hands changes made behind the monitor's back to its listeners. */
    public void postChange(Iterable<T> changes, BaseActionSource src) {
        notifyListenersOfChange(changes, src);
    }
}
