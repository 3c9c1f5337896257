// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.config.StorageFilter;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.storage.data.IAEStack;

/** A monitor a storage bus polls: it reports its own changes on each onTick. */
public interface IStorageBusMonitor<T extends IAEStack<T>> extends IMEMonitor<T> {
    void setMode(StorageFilter mode);

    void setActionSource(BaseActionSource source);

    TickRateModulation onTick();
}
