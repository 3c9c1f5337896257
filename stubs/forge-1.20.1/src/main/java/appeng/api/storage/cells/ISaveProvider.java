// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage.cells;

/** Told by a cell inventory when its contents changed, so the holder saves them. */
public interface ISaveProvider {
    void saveChanges();
}
