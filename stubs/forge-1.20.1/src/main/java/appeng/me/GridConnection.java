// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me;

import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

import net.minecraft.core.Direction;

/** A link between two nodes: in-world links know the side they leave node a by. */
public final class GridConnection implements IGridConnection {
    private final GridNode a;
    private final GridNode b;
    private final Direction fromA;
    private boolean destroyed;

    private GridConnection(GridNode a, GridNode b, Direction fromA) {
        this.a = a;
        this.b = b;
        this.fromA = fromA;
    }

    /** Connects two distinct, unconnected nodes and joins their grids. */
    public static GridConnection create(GridNode a, GridNode b, Direction fromA) {
        if (a == null || b == null || a == b) throw new IllegalArgumentException("cannot connect a node to itself");
        if (a.isDestroyed() || b.isDestroyed()) throw new IllegalStateException("node was destroyed");
        for (GridConnection existing : a.connectionList()) {
            if (existing.other(a) == b) throw new IllegalStateException("nodes are already connected");
        }
        GridConnection connection = new GridConnection(a, b, fromA);
        a.connectionList().add(connection);
        b.connectionList().add(connection);
        Grid.join(a, b);
        return connection;
    }

    @Override
    public IGridNode getOtherSide(IGridNode node) {
        if (node == a) return b;
        if (node == b) return a;
        throw new IllegalArgumentException("node is not on this connection");
    }

    GridNode other(GridNode node) {
        return node == a ? b : a;
    }

    /** The side the connection leaves the given node by, or null for links that are not in the world. */
    Direction sideOf(GridNode node) {
        if (fromA == null) return null;
        return node == a ? fromA : fromA.m_122424_();
    }

    @Override
    public IGridNode a() {
        return a;
    }

    @Override
    public IGridNode b() {
        return b;
    }

    @Override
    public boolean isInWorld() {
        return fromA != null;
    }

    @Override
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        a.connectionList().remove(this);
        b.connectionList().remove(this);
        Grid.split(a, b);
    }
}
