// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

/** An inventory handler that lists its contents and tells listeners about changes. */
public interface IMEMonitor<T extends IAEStack<T>> extends IMEInventoryHandler<T> {
    /** A fresh list of what is stored now. */
    IItemList<T> getStorageList();

    void addListener(IMEMonitorHandlerReceiver<T> listener, Object verificationToken);
}
