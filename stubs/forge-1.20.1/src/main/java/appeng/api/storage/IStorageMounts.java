// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage;

/** Where a storage provider mounts its storages into the network inventory. */
public interface IStorageMounts {
    default void mount(MEStorage inventory) {
        mount(inventory, 0);
    }

    void mount(MEStorage inventory, int priority);
}
