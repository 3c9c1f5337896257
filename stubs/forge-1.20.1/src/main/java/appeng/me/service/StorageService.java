// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me.service;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.storage.IStorageService;
import appeng.api.storage.IStorageProvider;
import appeng.me.storage.NetworkStorage;

/**
 * A grid's storage. The network inventory mounts what the IStorageProvider services of the grid's active nodes
 * offer, above them the crafting CPUs' intake (see CraftingService); the mounts are read again on the first access after {@link #invalidateCache()} (called whenever a node
 * joins or leaves).
 */
public final class StorageService implements IStorageService {
    private final IGrid grid;
    private final NetworkStorage inventory = new NetworkStorage();
    private boolean dirty = true;

    public StorageService(IGrid grid) {
        this.grid = grid;
    }

    @Override
    public NetworkStorage getInventory() {
        if (dirty) {
            dirty = false;
            inventory.clearMounts();
            if (grid.getCraftingService() instanceof CraftingService crafting) {
                inventory.mount(crafting.waitingStorage(), Integer.MAX_VALUE);
            }
            for (IGridNode node : grid.getNodes()) {
                IStorageProvider provider = node.getService(IStorageProvider.class);
                if (provider != null && node.isActive()) provider.mountInventories(inventory::mount);
            }
        }
        return inventory;
    }

    @Override
    public void invalidateCache() {
        dirty = true;
    }
}
