// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.ICellProvider;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;

/**
 * All cell inventories of one stack type on a grid, read fresh from the grid's active ICellProvider machines on
 * every call. Inserts go to the highest priority first: first to handlers that prefer the stack (pass 1), then to
 * the rest (pass 2). Extraction takes from the lowest priority first.
 */
public class NetworkInventoryHandler<T extends IAEStack<T>> implements IMEInventoryHandler<T> {
    private final IAEStackType<T> type;
    private final IGrid grid;

    public NetworkInventoryHandler(IAEStackType<T> type, IGrid grid) {
        this.type = type;
        this.grid = grid;
    }

    /** The mounted handlers, highest priority first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<IMEInventoryHandler<T>> getHandlers() {
        List<IMEInventoryHandler<T>> handlers = new ArrayList<>();
        for (IGridNode node : grid.getNodes()) {
            if (!node.isActive() || !(node.getMachine() instanceof ICellProvider provider)) continue;
            for (IMEInventoryHandler handler : provider.getCellArray(type)) {
                if (handler != null && handler.getStackType() == type) handlers.add(handler);
            }
        }
        handlers.sort(Comparator.comparingInt((IMEInventoryHandler<T> h) -> h.getPriority()).reversed());
        return handlers;
    }

    /**
     * No security check is made on the source and nothing guards against re-entering the same
     * network, both of which AE2's handler does.
     */
    @Override public T injectItems(T input, Actionable mode, BaseActionSource src) {
        if (input == null || input.getStackSize() <= 0) return input;
        T left = input.copy();
        List<IMEInventoryHandler<T>> handlers = getHandlers();
        // AE2 runs both passes within each priority group before moving to the next, and its first
        // pass also takes inventories that already hold the stack; here pass 1 runs over every
        // priority before any pass 2 and goes only by isPrioritized.
        for (int pass = 1; pass <= 2; pass++) {
            for (IMEInventoryHandler<T> handler : handlers) {
                if (!handler.validForPass(pass) || handler.isPrioritized(left) != (pass == 1)
                        || !handler.canAccept(left)) continue;
                left = handler.injectItems(left, mode, src);
                if (left == null || left.getStackSize() <= 0) return null;
            }
        }
        return left;
    }

    @Override public T extractItems(T request, Actionable mode, BaseActionSource src) {
        if (request == null || request.getStackSize() <= 0) return null;
        List<IMEInventoryHandler<T>> handlers = getHandlers();
        long wanted = request.getStackSize();
        long taken = 0;
        for (int i = handlers.size() - 1; i >= 0 && taken < wanted; i--) {
            IMEInventoryHandler<T> handler = handlers.get(i);
            if (!handler.getAccess().hasPermission(AccessRestriction.READ)) continue;
            T got = handler.extractItems(request.copy().setStackSize(wanted - taken), mode, src);
            if (got != null) taken += got.getStackSize();
        }
        return taken <= 0 ? null : request.copy().setStackSize(taken);
    }

    @Override public IItemList<T> getAvailableItems(IItemList<T> out, int iteration) {
        for (IMEInventoryHandler<T> handler : getHandlers()) {
            if (handler.getAccess().hasPermission(AccessRestriction.READ)) handler.getAvailableItems(out, iteration);
        }
        return out;
    }

    @Override public IAEStackType<T> getStackType() { return type; }

    @Override public AccessRestriction getAccess() { return AccessRestriction.READ_WRITE; }

    @Override public boolean isPrioritized(T input) { return false; }

    @Override public boolean canAccept(T input) { return true; }

    @Override public int getPriority() { return 0; }

    @Override public int getSlot() { return 0; }

    @Override public boolean validForPass(int pass) { return true; }
}
