// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.storage;

import java.util.Optional;
import java.util.function.Predicate;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;

/**
 * Mounts an inventory on the network (a drive slot, a storage bus) with a priority and an priority. The wrapped
 * inventory is {@link #getInternal()}; if it is a handler itself, its own rules (access, canAccept, passes) apply too.
 */
public class MEInventoryHandler<T extends IAEStack<T>> implements IMEInventoryHandler<T> {
    private final IMEInventory<T> internal;
    private final IAEStackType<T> type;
    private int priority;

    public MEInventoryHandler(IMEInventory<T> inventory, IAEStackType<T> type) {
        this.internal = inventory;
        this.type = type;
    }

    /**
     * Only the priority can be set here; AE2's handler also takes a base access, a partition list
     * and an include/exclude mode, which shape its canAccept, isPrioritized and validForPass,
     * while here those come only from a wrapped handler or stay open.
     */
    public void setPriority(int priority) { this.priority = priority; }

    private IMEInventoryHandler<T> handler() {
        return internal instanceof IMEInventoryHandler<T> h ? h : null;
    }

    @Override public IMEInventory<T> getInternal() { return internal; }

    @Override public T injectItems(T input, Actionable mode, BaseActionSource src) {
        if (!canAccept(input)) return input;
        return internal.injectItems(input, mode, src);
    }

    @Override public T extractItems(T request, Actionable mode, BaseActionSource src) {
        if (!getAccess().hasPermission(AccessRestriction.READ)) return null;
        return internal.extractItems(request, mode, src);
    }

    @Override public IItemList<T> getAvailableItems(IItemList<T> out, int iteration) {
        return internal.getAvailableItems(out, iteration);
    }

    @Override public IItemList<T> getAvailableItems(IItemList<T> out, int iteration, Optional<Predicate<T>> filter) {
        return internal.getAvailableItems(out, iteration, filter);
    }

    @Override public T getAvailableItem(T request, int iteration) {
        return internal.getAvailableItem(request, iteration);
    }

    @Override public IAEStackType<T> getStackType() { return type; }

    @Override public AccessRestriction getAccess() {
        return handler() == null ? AccessRestriction.READ_WRITE : handler().getAccess();
    }

    @Override public boolean isPrioritized(T input) {
        return handler() != null && handler().isPrioritized(input);
    }

    @Override public boolean canAccept(T input) {
        return input != null && getAccess().hasPermission(AccessRestriction.WRITE)
                && (handler() == null || handler().canAccept(input));
    }

    @Override public int getPriority() { return priority; }

    @Override public int getSlot() { return handler() == null ? 0 : handler().getSlot(); }

    @Override public boolean validForPass(int pass) {
        return handler() == null || handler().validForPass(pass);
    }

    @Override public IMEInventory<T> getExternalNetworkInventory() {
        return handler() == null ? null : handler().getExternalNetworkInventory();
    }

    @Override public boolean isAutoCraftingInventory() {
        return handler() != null && handler().isAutoCraftingInventory();
    }
}
