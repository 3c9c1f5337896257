// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.me.service.CraftingService;
import appeng.me.service.EnergyService;
import appeng.me.service.StorageService;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Connected nodes and their services (storage, energy, crafting). A new node starts alone in its own grid;
 * connections merge grids and destroying them splits grids again. At the end of every server tick
 * ({@link #tickAll()}) the first-tick callbacks run, then each grid ticks its crafting CPUs and its
 * IGridTickable node services at the rates they ask for.
 */
public final class Grid implements IGrid {
    private static final Set<Grid> LIVE = new LinkedHashSet<>();
    private static final List<Runnable> NEXT_TICK = new ArrayList<>();
    private static boolean tickerRegistered;

    private final Set<GridNode> nodes = new LinkedHashSet<>();
    private final Map<GridNode, TickState> ticking = new LinkedHashMap<>();
    private final StorageService storage = new StorageService(this);
    private final EnergyService energy = new EnergyService(this::changed);
    private final CraftingService crafting = new CraftingService(this);

    Grid() {
        registerTicker();
    }

    @Override
    public Iterable<IGridNode> getNodes() {
        return Collections.unmodifiableList(new ArrayList<IGridNode>(nodes));
    }

    @Override
    public Set<Class<?>> getMachineClasses() {
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (GridNode node : nodes) {
            if (node.getOwner() != null) classes.add(node.getOwner().getClass());
        }
        return classes;
    }

    @Override
    public Iterable<IGridNode> getMachineNodes(Class<?> machineClass) {
        List<IGridNode> found = new ArrayList<>();
        for (GridNode node : nodes) {
            if (node.getOwner() != null && node.getOwner().getClass() == machineClass) found.add(node);
        }
        return found;
    }

    @Override
    public <T> Set<T> getActiveMachines(Class<T> machineClass) {
        Set<T> found = new LinkedHashSet<>();
        for (GridNode node : nodes) {
            if (node.isActive() && node.getOwner() != null && node.getOwner().getClass() == machineClass) {
                found.add(machineClass.cast(node.getOwner()));
            }
        }
        return found;
    }

    @Override
    public StorageService getStorageService() {
        return storage;
    }

    @Override
    public EnergyService getEnergyService() {
        return energy;
    }

    @Override
    public CraftingService getCraftingService() {
        return crafting;
    }

    @Override
    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    // ---- membership

    /** Puts a fresh node into a grid of its own. */
    static void adopt(GridNode node) {
        new Grid().add(node);
    }

    /** After a connection: the smaller grid moves into the larger one and hands it its power. */
    static void join(GridNode a, GridNode b) {
        Grid into = a.grid;
        Grid from = b.grid;
        if (into == null || from == null || into == from) return;
        if (from.nodes.size() > into.nodes.size()) {
            Grid swap = into;
            into = from;
            from = swap;
        }
        into.energy.absorb(from.energy);
        for (GridNode node : new ArrayList<>(from.nodes)) {
            from.remove(node);
            into.add(node);
        }
    }

    /**
     * After a connection was removed: when a and b no longer reach each other, the smaller of the two parts moves
     * to a new grid (without power); the larger keeps the grid and its power.
     */
    static void split(GridNode a, GridNode b) {
        if (b.grid == null || a.grid != b.grid) return;
        Set<GridNode> reached = reachable(b);
        if (reached.contains(a)) return;
        Grid old = b.grid;
        if (reached.size() * 2 > old.nodes.size()) reached = reachable(a);
        Grid fresh = new Grid();
        for (GridNode node : reached) {
            old.remove(node);
            fresh.add(node);
        }
    }

    private static Set<GridNode> reachable(GridNode start) {
        Set<GridNode> seen = new LinkedHashSet<>();
        ArrayDeque<GridNode> pending = new ArrayDeque<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            GridNode node = pending.removeFirst();
            if (!seen.add(node)) continue;
            for (GridConnection connection : node.connectionList()) pending.add(connection.other(node));
        }
        return seen;
    }

    void add(GridNode node) {
        nodes.add(node);
        node.grid = this;
        LIVE.add(this);
        IGridTickable tickable = node.getService(IGridTickable.class);
        if (tickable != null) ticking.put(node, new TickState(tickable.getTickingRequest(node)));
        changed();
        node.gridChanged();
    }

    void remove(GridNode node) {
        if (!nodes.remove(node)) return;
        ticking.remove(node);
        node.grid = null;
        if (nodes.isEmpty()) LIVE.remove(this);
        changed();
        node.gridChanged();
    }

    /** A node joined, left or changed its services: mounts and patterns are read again. */
    void changed() {
        storage.invalidateCache();
        crafting.refreshPatterns();
    }

    /** Re-reads a member node's services (after one was added to it). */
    void servicesChanged(GridNode node) {
        IGridTickable tickable = node.getService(IGridTickable.class);
        if (tickable == null) ticking.remove(node);
        else ticking.putIfAbsent(node, new TickState(tickable.getTickingRequest(node)));
        changed();
    }

    // ---- ticking

    /** Queues work for the start of the next grid tick. */
    public static synchronized void runOnNextTick(Runnable action) {
        registerTicker();
        NEXT_TICK.add(action);
    }

    /** One server tick for every grid: queued first-tick work, then CPUs and tickable services. */
    public static void tickAll() {
        List<Runnable> queued;
        synchronized (Grid.class) {
            queued = new ArrayList<>(NEXT_TICK);
            NEXT_TICK.clear();
        }
        queued.forEach(Runnable::run);
        for (Grid grid : new ArrayList<>(LIVE)) {
            if (!grid.isEmpty()) grid.tick();
        }
    }

    private void tick() {
        crafting.tick();
        for (Map.Entry<GridNode, TickState> entry : new ArrayList<>(ticking.entrySet())) {
            GridNode node = entry.getKey();
            TickState state = entry.getValue();
            if (node.grid != this || state.sleeping) continue;
            state.sinceLast++;
            if (state.sinceLast < state.rate) continue;
            IGridTickable tickable = node.getService(IGridTickable.class);
            if (tickable == null) continue;
            TickRateModulation next = tickable.tickingRequest(node, state.sinceLast);
            state.sinceLast = 0;
            if (next == TickRateModulation.URGENT) state.rate = state.request.minTickRate();
            else if (next == TickRateModulation.SLEEP) state.sleeping = true;
        }
    }

    private static synchronized void registerTicker() {
        if (tickerRegistered) return;
        tickerRegistered = true;
        MinecraftForge.EVENT_BUS.register(new Ticker());
    }

    /** Runs the grid ticks at the end of each server tick. */
    public static final class Ticker {
        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            if (event.phase == TickEvent.Phase.END) tickAll();
        }
    }

    private static final class TickState {
        private final TickingRequest request;
        private int rate;
        private int sinceLast;
        private boolean sleeping;

        private TickState(TickingRequest request) {
            this.request = request;
            this.rate = Math.max(1, request.minTickRate());
            this.sleeping = request.isSleeping();
        }
    }
}
