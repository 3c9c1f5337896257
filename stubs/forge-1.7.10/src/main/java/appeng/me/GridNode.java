// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import appeng.api.exceptions.FailedConnection;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridBlock;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.events.MENetworkChannelsChanged;
import appeng.api.util.DimensionalCoord;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A machine's node. It starts alone in a new grid. A world-accessible node waits until the next
 * {@link Grid#updateAll()}, which links it to the nodes of adjacent grid hosts on its connectable sides (cable links,
 * with a direction). {@link #connect} links two nodes without a direction (wireless).
 */
public final class GridNode implements IGridNode {
    private static final Set<GridNode> PENDING = new LinkedHashSet<>();

    private final IGridBlock block;
    private final List<IGridConnection> connections = new ArrayList<>();
    private Grid grid;
    private int playerID = -1;
    private boolean destroyed;

    public GridNode(IGridBlock block) {
        this.block = block;
        this.grid = new Grid();
        grid.add(this);
        if (block.isWorldAccessible()) PENDING.add(this);
    }

    @Override public IGrid getGrid() { return grid; }

    @Override public IGridHost getMachine() { return block.getMachine(); }

    @Override public World getWorld() {
        DimensionalCoord at = block.getLocation();
        return at == null ? null : at.getWorld();
    }

    @Override public boolean isActive() {
        if (destroyed || grid == null) return false;
        IEnergyGrid energy = grid.getCache(IEnergyGrid.class);
        return energy != null && energy.isNetworkPowered();
    }

    @Override public List<IGridConnection> getConnections() {
        return new ArrayList<>(connections);
    }

    @Override public int getPlayerID() { return playerID; }

    @Override public void setPlayerID(int playerID) { this.playerID = playerID; }

    /** Looks for new neighbours again on the next grid update. */
    @Override public void updateState() {
        if (!destroyed && block.isWorldAccessible()) PENDING.add(this);
    }

    @Override public void destroy() {
        if (destroyed) return;
        destroyed = true;
        PENDING.remove(this);
        for (IGridConnection connection : new ArrayList<>(connections)) {
            ((GridConnection) connection).destroyQuietly();
        }
        Grid old = grid;
        old.remove(this);
        grid = null;
        regroup(old);
    }

    /** Links two nodes (merging their grids). */
    public static GridConnection connect(GridNode a, GridNode b, ForgeDirection fromA) throws FailedConnection {
        if (a == b || a.destroyed || b.destroyed) throw new FailedConnection("Cannot connect these nodes");
        for (IGridConnection existing : a.connections) {
            if (((GridConnection) existing).getOtherSide(a) == b) throw new FailedConnection("Already connected");
        }
        GridConnection link = new GridConnection(a, b, fromA);
        a.connections.add(link);
        b.connections.add(link);
        if (a.grid != b.grid) merge(a.grid, b.grid);
        return link;
    }

    void unlink(GridConnection link) {
        connections.remove(link);
    }

    /** Moves every node of the smaller grid into the larger one. */
    private static void merge(Grid first, Grid second) {
        Grid keep = first.members().size() >= second.members().size() ? first : second;
        Grid gone = keep == first ? second : first;
        keep.absorbPower(gone);
        List<GridNode> moved = new ArrayList<>(gone.members());
        for (GridNode node : moved) {
            gone.remove(node);
            node.grid = keep;
            keep.add(node);
        }
        for (GridNode node : moved) node.block.gridChanged();
        keep.postEvent(new MENetworkChannelsChanged());
    }

    /** After a link between a and b went away: if they are no longer joined, b's side becomes its own grid. */
    static void split(GridNode a, GridNode b) {
        if (a.grid != null) regroup(a.grid);
        else if (b.grid != null) regroup(b.grid);
    }

    /** Splits a grid into its connected parts; the part of the first node keeps the grid (and its power). */
    private static void regroup(Grid grid) {
        List<GridNode> left = new ArrayList<>(grid.members());
        if (left.isEmpty()) return;
        Set<GridNode> first = reachable(left.get(0));
        Set<GridNode> placed = new LinkedHashSet<>(first);
        List<GridNode> changed = new ArrayList<>();
        for (GridNode node : left) {
            if (placed.contains(node)) continue;
            Set<GridNode> part = reachable(node);
            placed.addAll(part);
            Grid fresh = new Grid();
            for (GridNode member : part) {
                grid.remove(member);
                member.grid = fresh;
                fresh.add(member);
                changed.add(member);
            }
        }
        for (GridNode node : changed) node.block.gridChanged();
        grid.postEvent(new MENetworkChannelsChanged());
    }

    private static Set<GridNode> reachable(GridNode start) {
        Set<GridNode> seen = new LinkedHashSet<>();
        Deque<GridNode> todo = new ArrayDeque<>();
        todo.add(start);
        while (!todo.isEmpty()) {
            GridNode node = todo.poll();
            if (!seen.add(node)) continue;
            for (IGridConnection link : node.connections) todo.add(((GridConnection) link).getOtherSide(node));
        }
        return seen;
    }

    /** Links each waiting world node to the nodes of adjacent grid hosts that face it. */
    static void connectPending() {
        List<GridNode> waiting = new ArrayList<>(PENDING);
        PENDING.clear();
        for (GridNode node : waiting) {
            if (!node.destroyed) node.connectNeighbours();
        }
    }

    private void connectNeighbours() {
        DimensionalCoord at = block.getLocation();
        World world = at == null ? null : at.getWorld();
        if (world == null) return;
        for (ForgeDirection side : block.getConnectableSides()) {
            TileEntity tile = world.func_147438_o(at.x + side.offsetX, at.y + side.offsetY, at.z + side.offsetZ);
            if (!(tile instanceof IGridHost host) || tile.func_145837_r()) continue;
            IGridNode found = host.getGridNode(side.getOpposite());
            if (!(found instanceof GridNode other) || other.destroyed || other == this
                    || !other.block.isWorldAccessible()
                    || !other.block.getConnectableSides().contains(side.getOpposite())) continue;
            try {
                connect(this, other, side);
            } catch (FailedConnection alreadyLinked) {
                // an existing link stays as it is
            }
        }
    }
}
