// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage.data;

/** One kind of AE stack (items, fluids); stack types are singletons compared by identity. */
public interface IAEStackType<T extends IAEStack<T>> {
    /** A list that merges equal keys (sizes add up). */
    IItemList<T> createList();

    /** A list that merges equal keys too; AE2 uses it for plain listings. */
    IItemList<T> createPrimitiveList();
}
