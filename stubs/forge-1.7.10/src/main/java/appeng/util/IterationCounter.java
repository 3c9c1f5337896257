// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util;

/** Hands out fresh iteration ids for inventory listings. */
public final class IterationCounter {
    private static int next = 1;

    private IterationCounter() {}

    public static synchronized int fetchNewId() {
        return next++;
    }
}
