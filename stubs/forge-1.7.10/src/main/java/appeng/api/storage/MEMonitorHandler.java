// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;

/** Wraps a handler as a monitor: calls go to the handler, and modulated changes go to the listeners. */
public class MEMonitorHandler<T extends IAEStack<T>> implements IMEMonitor<T> {
    private final IMEInventoryHandler<T> internalHandler;
    private final Map<IMEMonitorHandlerReceiver<T>, Object> listeners = new LinkedHashMap<>();

    public MEMonitorHandler(IMEInventoryHandler<T> handler) {
        this.internalHandler = handler;
    }

    protected IMEInventoryHandler<T> getHandler() {
        return internalHandler;
    }

    @Override public void addListener(IMEMonitorHandlerReceiver<T> listener, Object verificationToken) {
        listeners.put(listener, verificationToken);
    }

    /** Hands the changes to every valid listener and drops the invalid ones. */
    protected void notifyListenersOfChange(Iterable<? extends IAEStack<?>> diff, BaseActionSource src) {
        for (Map.Entry<IMEMonitorHandlerReceiver<T>, Object> entry : new ArrayList<>(listeners.entrySet())) {
            if (entry.getKey().isValid(entry.getValue())) entry.getKey().postChange(this, diff, src);
            else listeners.remove(entry.getKey());
        }
    }

    @Override public T injectItems(T input, Actionable mode, BaseActionSource src) {
        T leftover = internalHandler.injectItems(input, mode, src);
        if (mode == Actionable.MODULATE && input != null) {
            long stored = input.getStackSize() - (leftover == null ? 0 : leftover.getStackSize());
            if (stored != 0) notifyListenersOfChange(List.of(input.copy().setStackSize(stored)), src);
        }
        return leftover;
    }

    @Override public T extractItems(T request, Actionable mode, BaseActionSource src) {
        T taken = internalHandler.extractItems(request, mode, src);
        if (mode == Actionable.MODULATE && taken != null && taken.getStackSize() != 0) {
            notifyListenersOfChange(List.of(taken.copy().setStackSize(-taken.getStackSize())), src);
        }
        return taken;
    }

    /**
     * Builds a new list from the handler on every call, while AE2's MEMonitorHandler keeps a
     * cached list and rebuilds it only after a change was posted.
     */
    @Override public IItemList<T> getStorageList() {
        return getAvailableItems(getStackType().createList(), 0);
    }

    @Override public IItemList<T> getAvailableItems(IItemList<T> out, int iteration) {
        return internalHandler.getAvailableItems(out, iteration);
    }

    @Override public IAEStackType<T> getStackType() { return internalHandler.getStackType(); }

    @Override public AccessRestriction getAccess() { return internalHandler.getAccess(); }

    @Override public boolean isPrioritized(T input) { return internalHandler.isPrioritized(input); }

    @Override public boolean canAccept(T input) { return internalHandler.canAccept(input); }

    @Override public int getPriority() { return internalHandler.getPriority(); }

    @Override public int getSlot() { return internalHandler.getSlot(); }

    @Override public boolean validForPass(int pass) { return internalHandler.validForPass(pass); }
}
