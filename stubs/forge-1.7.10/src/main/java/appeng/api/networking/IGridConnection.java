// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking;

/** A link between two nodes; both end up in the same grid. */
public interface IGridConnection {
    /** A cable link has a direction; a wireless one (made with no side) has none. */
    boolean hasDirection();

    /** Removes the link; the grid splits if the two ends are no longer joined. */
    void destroy();
}
