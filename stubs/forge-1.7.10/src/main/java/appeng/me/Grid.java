// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridCache;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.events.MENetworkEvent;
import appeng.api.networking.events.MENetworkEventSubscribe;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.networking.ticking.IGridTickable;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cache.EnergyGridCache;
import appeng.me.cache.GridStorageCache;
import appeng.me.cache.SecurityCache;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

/**
 * Connected nodes and their caches (storage, energy, security, crafting). A new node starts alone in its own grid;
 * connections merge grids and removing them splits grids again. {@link #updateAll()} (run at the end of every
 * server tick) first joins waiting world nodes to their neighbours, then ticks each grid's caches and its
 * IGridTickable machines.
 */
public final class Grid implements IGrid {
    private static final Set<Grid> LIVE = new LinkedHashSet<>();
    private static boolean tickerRegistered;

    private final Set<GridNode> nodes = new LinkedHashSet<>();
    private final Map<Class<? extends IGridCache>, IGridCache> caches = new LinkedHashMap<>();

    Grid() {
        caches.put(IStorageGrid.class, new GridStorageCache(this));
        caches.put(IEnergyGrid.class, new EnergyGridCache(this));
        caches.put(ISecurityGrid.class, new SecurityCache());
        caches.put(ICraftingGrid.class, new CraftingGridCache(this));
        if (!tickerRegistered) {
            tickerRegistered = true;
            FMLCommonHandler.instance().bus().register(new Ticker());
        }
    }

    @SuppressWarnings("unchecked")
    @Override public <C extends IGridCache> C getCache(Class<? extends IGridCache> type) {
        return (C) caches.get(type);
    }

    @Override public Iterable<IGridNode> getNodes() {
        return Collections.unmodifiableList(new ArrayList<IGridNode>(nodes));
    }

    @Override public Iterable<IGridNode> getMachines(Class<? extends IGridHost> type) {
        List<IGridNode> found = new ArrayList<>();
        for (GridNode node : nodes) {
            if (node.getMachine() != null && node.getMachine().getClass() == type) found.add(node);
        }
        return found;
    }

    @Override public Set<Class<? extends IGridHost>> getMachinesClasses() {
        Set<Class<? extends IGridHost>> classes = new LinkedHashSet<>();
        for (GridNode node : nodes) {
            if (node.getMachine() != null) classes.add(node.getMachine().getClass());
        }
        return classes;
    }

    @Override public MENetworkEvent postEvent(MENetworkEvent event) {
        for (GridNode node : new ArrayList<>(nodes)) {
            Object machine = node.getMachine();
            if (machine == null) continue;
            for (Method method : machine.getClass().getMethods()) {
                if (!method.isAnnotationPresent(MENetworkEventSubscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(machine, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                }
            }
        }
        return event;
    }

    @Override public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /** One grid tick: every cache's onUpdateTick, then tickingRequest on each IGridTickable machine. */
    public void update() {
        for (IGridCache cache : new ArrayList<>(caches.values())) cache.onUpdateTick();
        for (GridNode node : new ArrayList<>(nodes)) {
            if (node.getGrid() == this && node.getMachine() instanceof IGridTickable tickable) {
                tickable.tickingRequest(node, 1);
            }
        }
    }

    /** Joins waiting world nodes to their neighbours, then updates every grid that has nodes. */
    public static void updateAll() {
        GridNode.connectPending();
        for (Grid grid : new ArrayList<>(LIVE)) {
            if (!grid.isEmpty()) grid.update();
        }
    }

    void add(GridNode node) {
        nodes.add(node);
        LIVE.add(this);
        for (IGridCache cache : caches.values()) cache.addNode(node, node.getMachine());
    }

    void remove(GridNode node) {
        nodes.remove(node);
        for (IGridCache cache : caches.values()) cache.removeNode(node, node.getMachine());
        if (nodes.isEmpty()) LIVE.remove(this);
    }

    Set<GridNode> members() {
        return nodes;
    }

    /** Power moves along with merged grids. */
    void absorbPower(Grid other) {
        EnergyGridCache mine = getCache(IEnergyGrid.class);
        EnergyGridCache theirs = other.getCache(IEnergyGrid.class);
        mine.transferFrom(theirs);
    }

    /** Runs the grid updates at the end of each server tick. */
    public static final class Ticker {
        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            if (event.phase == TickEvent.Phase.END) updateAll();
        }
    }
}
