// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync;

/** A stream codec that can also copy values and tell whether two are equal (so unchanged values are not sent). */
public interface SyncCodec<T> extends StreamCodec<T> {
    T copy(T value);

    boolean same(T left, T right);
}
