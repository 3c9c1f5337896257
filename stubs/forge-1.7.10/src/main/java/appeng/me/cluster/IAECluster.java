// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.cluster;

import appeng.api.networking.IGridHost;

import java.util.Iterator;

/** A multiblock formed over a box of tiles. */
public interface IAECluster {
    /** Releases the tiles; the cluster is then unusable. */
    void destroy();

    Iterator<IGridHost> getTiles();
}
