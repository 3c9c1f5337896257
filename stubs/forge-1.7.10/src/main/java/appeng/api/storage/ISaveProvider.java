// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

/** Told when a cell's contents changed, so its holder saves. */
@FunctionalInterface
public interface ISaveProvider {
    void saveChanges(IMEInventory<?> cellInventory);
}
