// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking;

/** Per-grid service (storage, energy, crafting, security), told about its grid's nodes and ticks. */
public interface IGridCache {
    default void onUpdateTick() {}

    default void addNode(IGridNode gridNode, IGridHost machine) {}

    default void removeNode(IGridNode gridNode, IGridHost machine) {}
}
