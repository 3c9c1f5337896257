// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

/** A grid's storage: the network inventory over every storage the grid's providers mount. */
public interface IStorageService {
    MEStorage getInventory();

    /** Mounts the providers' storages again on the next access. */
    void invalidateCache();
}
