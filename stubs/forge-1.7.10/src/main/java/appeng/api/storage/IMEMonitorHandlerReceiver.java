// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStack;

/** Listens to a monitor's changes. */
public interface IMEMonitorHandlerReceiver<T extends IAEStack<T>> {
    /** False once the listener is gone; it is then dropped. */
    boolean isValid(Object verificationToken);

    /** The changed stacks, with signed sizes. */
    void postChange(IMEMonitor<T> monitor, Iterable<? extends IAEStack<?>> change, BaseActionSource actionSource);
}
