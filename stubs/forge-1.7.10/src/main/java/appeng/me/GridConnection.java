// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me;

import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

import net.minecraftforge.common.util.ForgeDirection;

/** A link between two nodes; fromA is the side of a it leaves through (UNKNOWN for a wireless link). */
public final class GridConnection implements IGridConnection {
    private final GridNode a;
    private final GridNode b;
    private final ForgeDirection fromA;
    private boolean destroyed;

    GridConnection(GridNode a, GridNode b, ForgeDirection fromA) {
        this.a = a;
        this.b = b;
        this.fromA = fromA;
    }

    /** The node at the other end, or null when the node is not an end of this link. */
    public GridNode getOtherSide(IGridNode node) {
        return node == a ? b : node == b ? a : null;
    }

    @Override public boolean hasDirection() {
        return fromA != ForgeDirection.UNKNOWN;
    }

    @Override public void destroy() {
        if (destroyQuietly()) GridNode.split(a, b);
    }

    /** Removes the link from both ends without splitting the grid; false when it was already gone. */
    boolean destroyQuietly() {
        if (destroyed) return false;
        destroyed = true;
        a.unlink(this);
        b.unlink(this);
        return true;
    }
}
