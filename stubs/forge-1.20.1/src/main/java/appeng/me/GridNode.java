// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** A node: its owner, its services by type, where it sits (in-world nodes) and its connections. */
public class GridNode implements IGridNode {
    private final Object owner;
    private final IGridNodeListener<Object> listener;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final boolean inWorld;
    private final Set<Direction> exposedOnSides;
    private final Level level;
    private final BlockPos pos;
    private final List<GridConnection> connections = new ArrayList<>();
    Grid grid;
    private boolean destroyed;

    @SuppressWarnings("unchecked")
    GridNode(Object owner, IGridNodeListener<?> listener, Map<Class<?>, Object> services, boolean inWorld,
            Set<Direction> exposedOnSides, Level level, BlockPos pos) {
        this.owner = owner;
        this.listener = (IGridNodeListener<Object>) listener;
        this.services.putAll(services);
        this.inWorld = inWorld;
        this.exposedOnSides = exposedOnSides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(exposedOnSides);
        this.level = level;
        this.pos = pos;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        return serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
    }

    <T> void addService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
        if (grid != null) grid.servicesChanged(this);
    }

    @Override
    public List<IGridConnection> getConnections() {
        return Collections.unmodifiableList(new ArrayList<IGridConnection>(connections));
    }

    @Override
    public Map<Direction, IGridConnection> getInWorldConnections() {
        Map<Direction, IGridConnection> found = new EnumMap<>(Direction.class);
        for (GridConnection connection : connections) {
            Direction side = connection.sideOf(this);
            if (side != null) found.put(side, connection);
        }
        return found;
    }

    List<GridConnection> connectionList() {
        return connections;
    }

    public boolean isInWorld() {
        return inWorld;
    }

    public boolean isExposedOn(Direction side) {
        return exposedOnSides.contains(side);
    }

    public Level getLevel() {
        return level;
    }

    /** Powered while its grid holds power. */
    @Override
    public boolean isPowered() {
        return grid != null && !destroyed && grid.getEnergyService().isNetworkPowered();
    }

    /** The stand-in has no channels: a powered node is online. */
    @Override
    public boolean isOnline() {
        return isPowered();
    }

    @Override
    public boolean isActive() {
        // AE2 also treats a node as inactive until its grid has booted; here a node is active as
        // soon as its grid has power.
        return isOnline();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Drops every connection (splitting grids as needed) and leaves the grid. */
    void destroy() {
        if (destroyed) return;
        destroyed = true;
        for (GridConnection connection : new ArrayList<>(connections)) connection.destroy();
        if (grid != null) grid.remove(this);
    }

    void gridChanged() {
        // On a grid change this stub calls onSaveChanges, whereas AE2 notifies the listener
        // through onGridChanged in that case.
        if (listener != null && !destroyed) listener.onSaveChanges(owner, this);
    }

    @Override
    public String toString() {
        return "GridNode[" + owner + (pos == null ? "" : " @ " + pos) + "]";
    }
}
