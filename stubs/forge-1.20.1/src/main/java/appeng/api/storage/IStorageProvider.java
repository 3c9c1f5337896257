// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage;

import appeng.api.networking.IManagedGridNode;

/** A node service that mounts storages into its grid's network inventory. */
public interface IStorageProvider {
    void mountInventories(IStorageMounts storageMounts);

    /** Asks the node's grid to mount its providers' storages again. */
    static void requestUpdate(IManagedGridNode managedNode) {
        managedNode.ifPresent(grid -> grid.getStorageService().invalidateCache());
    }
}
