/*
 * Gives a mining hub an AE grid node that comes online only after four conditions hold: AE
 * integration is enabled, the hub has an owner UUID, it is an active processing source, and the
 * owner's AE player id is known. While online, func_145845_h keeps at most one wireless link of
 * its own. That link is dropped when a cabled connection appears, and otherwise rebuilt by
 * searching nearby chunks for the closest powered grid where the owner has BUILD and INJECT
 * rights. Suspension saves the node data into offline, tears the node down and reloads the data so
 * saves keep it. Export goes through MiningAE2Output, which is told to drop its targets whenever
 * the grid or link changes.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.api.config.SecurityPermissions;
import appeng.api.exceptions.FailedConnection;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.util.AECableType;
import appeng.api.util.DimensionalCoord;
import appeng.me.helpers.AENetworkProxy;
import appeng.me.helpers.IGridProxyable;

import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;
import com.tortevio.dysoncubeprojectaddon.mining.CosmicMiningHubTile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.util.ForgeDirection;

/** Mining hub with an AE grid node that links wirelessly to the nearest permitted, powered grid when not cabled. */
public final class AE2MiningHubTile extends CosmicMiningHubTile
        implements IGridProxyable, IActionHost {
    private static final String NODE_TAG = "dysonMiningNode";

    /**
     * Node proxy whose node is handed out only through getActionableNode while ready; the
     * constructor sets REQUIRE_CHANNEL on it.
     */
    private final AENetworkProxy proxy = new AENetworkProxy(this, NODE_TAG, null, true);
    private final MiningAE2Output output = new MiningAE2Output(this);
    /**
     * Copy of the proxy's saved state taken on suspension or load; it stays non-null until the
     * node becomes ready again, and func_145841_b writes it back.
     */
    private NBTTagCompound offline;
    /**
     * The connection this tile created itself; it is forgotten as soon as it no longer appears
     * among the node's connections.
     */
    private IGridConnection wireless;
    private boolean ready;
    /**
     * AE player id of the owner, -1 until resolved; permits refuses everything while it is
     * negative.
     */
    private int playerId = -1;
    /**
     * Earliest func_82737_E value at which another nearest-grid search may run.
     */
    private long nextScan;

    public AE2MiningHubTile() {
        proxy.setFlags(GridFlags.REQUIRE_CHANNEL);
    }

    @Override
    public boolean claim(EntityPlayer player) {
        if (!super.claim(player)) {
            return false;
        }
        rememberOwner(player);
        return true;
    }

    private void rememberOwner(EntityPlayer player) {
        int id = AEApi.instance().registries().players().getID(player);
        // A negative id means the registry gave none, and an unchanged id needs no update.
        if (id < 0 || id == playerId) {
            return;
        }
        playerId = id;
        // Once the node exists its id is set directly; before that the proxy records the player so
        // the node is created with it.
        if (ready && proxy.getNode() != null) {
            proxy.getNode().setPlayerID(playerId);
        } else {
            proxy.setOwner(player);
        }
        func_70296_d();
    }

    @Override
    public void func_145845_h() {
        if (field_145850_b != null && !field_145850_b.field_72995_K && !func_145837_r()) {
            boolean enabled = ae2ExportAvailable()
                    && ownerUuid() != null
                    && isActiveProcessingSource();
            if (!enabled && ready) {
                suspend();
            }
            if (enabled) {
                // The owner is matched by comparing func_110124_au of each EntityPlayer in
                // field_73010_i with ownerUuid. If none match, the node stays unready and the
                // lookup repeats on the next call.
                if (playerId < 0) {
                    for (Object value : field_145850_b.field_73010_i) {
                        if (!(value instanceof EntityPlayer)) {
                            continue;
                        }
                        if (ownerUuid().equals(((EntityPlayer) value).func_110124_au())) {
                            rememberOwner((EntityPlayer) value);
                            break;
                        }
                    }
                }
                // The node is brought up only once an owner id is known, so its security checks
                // have a player to test.
                if (!ready && playerId >= 0) {
                    ready = true;
                    proxy.onReady();
                    IGridNode node = proxy.getNode();
                    // If the node created by onReady carries a different player id, the resolved
                    // owner is applied and the node state refreshed.
                    if (node != null && node.getPlayerID() != playerId) {
                        node.setPlayerID(playerId);
                        node.updateState();
                    }
                    // The live node is now the source for saves, so the suspended copy is
                    // discarded.
                    offline = null;
                }
                refreshWireless();
            }
        }
        super.func_145845_h();
    }

    private void refreshWireless() {
        IGridNode local = getActionableNode();
        if (local == null) {
            return;
        }
        boolean wired = false;
        boolean linked = false;
        // A connection with a direction is treated as a cable link; only the connection stored in
        // wireless counts as this tile's own link.
        for (IGridConnection connection : local.getConnections()) {
            if (connection.hasDirection()) {
                wired = true;
            }
            if (connection == wireless) {
                linked = true;
            }
        }
        if (!linked) {
            wireless = null;
        }
        // Any cabled connection wins: the wireless link is destroyed and no search runs.
        if (wired) {
            disconnect();
            return;
        }
        if (wireless != null) {
            // An existing link is kept while the owner can still inject into the grid it joined;
            // otherwise it is torn down and a new search may follow.
            if (permits(local.getGrid(), SecurityPermissions.INJECT)) {
                return;
            }
            disconnect();
        }
        long now = field_145850_b.func_82737_E();
        if (now < nextScan) {
            return;
        }
        // Searches are throttled to one per 40 units of func_82737_E, whether or not they find
        // anything.
        nextScan = now + 40L;
        IGridNode nearest = nearestNetwork(local);
        if (nearest != null) {
            try {
                // A refused connection is ignored; wireless stays null and the next search
                // retries.
                wireless = AEApi.instance().createGridConnection(local, nearest);
            } catch (FailedConnection ignored) {
            }
        }
    }

    private IGridNode nearestNetwork(IGridNode local) {
        // The search covers a 17 by 17 block of chunks centred on the hub's chunk. Each chunk is
        // keyed by the squared horizontal distance from the hub to its nearest edge, a lower bound
        // for any tile inside it.
        int chunkX = field_145851_c >> 4;
        int chunkZ = field_145849_e >> 4;
        List<int[]> chunks = new ArrayList<int[]>();
        for (int x = chunkX - 8; x <= chunkX + 8; x++) {
            for (int z = chunkZ - 8; z <= chunkZ + 8; z++) {
                int dx = distanceToChunk(field_145851_c, x);
                int dz = distanceToChunk(field_145849_e, z);
                chunks.add(new int[] { x, z, dx * dx + dz * dz });
            }
        }
        chunks.sort(Comparator.comparingInt(candidate -> candidate[2]));
        IGridNode best = null;
        long distance = Long.MAX_VALUE;
        for (int[] coordinate : chunks) {
            // Once a chunk's lower bound exceeds the best squared distance found, no later chunk
            // can hold a closer tile. The test is strict, so chunks at an equal bound are still
            // checked.
            if (coordinate[2] > distance) {
                break;
            }
            if (!field_145850_b.func_72863_F().func_73149_a(coordinate[0], coordinate[1])) {
                continue;
            }
            Chunk chunk = field_145850_b.func_72964_e(coordinate[0], coordinate[1]);
            List<TileEntity> candidates = new ArrayList<TileEntity>();
            // Other mining hubs are excluded, so hubs never anchor on each other.
            for (Object value : chunk.field_150816_i.values()) {
                if (value instanceof IGridHost
                        && value instanceof TileEntity
                        && !(value instanceof AE2MiningHubTile)) {
                    candidates.add((TileEntity) value);
                }
            }
            // Sorting by position makes ties deterministic: with the strict check below, the first
            // tile found at a given distance wins.
            candidates.sort(
                    Comparator.comparingInt((TileEntity tile) -> tile.field_145851_c)
                            .thenComparingInt(tile -> tile.field_145848_d)
                            .thenComparingInt(tile -> tile.field_145849_e));
            for (TileEntity tile : candidates) {
                if (tile.func_145837_r()) {
                    continue;
                }
                long dx = tile.field_145851_c - field_145851_c;
                long dy = tile.field_145848_d - field_145848_d;
                long dz = tile.field_145849_e - field_145849_e;
                long radius = dx * dx + dy * dy + dz * dz;
                // Squared 3D distance in long; tiles no closer than the current best are skipped.
                if (radius >= distance) {
                    continue;
                }
                IGridHost host = (IGridHost) tile;
                // The side-independent node is tried first, then each valid side in order, taking
                // the first that qualifies.
                IGridNode candidate = host.getGridNode(ForgeDirection.UNKNOWN);
                if (!isWirelessAnchor(local, candidate)) {
                    candidate = null;
                    for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
                        IGridNode sided = host.getGridNode(side);
                        if (isWirelessAnchor(local, sided)) {
                            candidate = sided;
                            break;
                        }
                    }
                }
                if (candidate != null) {
                    distance = radius;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * An anchor must be active and on a different grid from the hub's own node. Its grid must also
     * be powered and grant the owner both BUILD and INJECT.
     */
    private boolean isWirelessAnchor(IGridNode local, IGridNode other) {
        if (other == null
                || !other.isActive()
                || other.getGrid() == null
                || other.getGrid() == local.getGrid()) {
            return false;
        }
        IEnergyGrid energy = other.getGrid().getCache(IEnergyGrid.class);
        return energy != null
                && energy.isNetworkPowered()
                && permits(other.getGrid(), SecurityPermissions.BUILD)
                && permits(other.getGrid(), SecurityPermissions.INJECT);
    }

    /**
     * Distance along one axis from a block coordinate to a 16-wide chunk, zero when inside it. For
     * current 37: chunk 1 (16..31) gives max(0, 37-16-15)=6, chunk 2 (32..47) gives 0, and chunk 3
     * (48..63) gives 48-37=11.
     */
    private static int distanceToChunk(int current, int chunk) {
        int start = chunk << 4;
        return current < start ? start - current : Math.max(0, current - start - 15);
    }

    /**
     * Only the tile's own wireless link is destroyed, and only if it is still attached to the
     * node. Targets are invalidated in every case, even when there was no link.
     */
    private void disconnect() {
        IGridConnection previous = wireless;
        wireless = null;
        if (previous != null) {
            IGridNode local = getActionableNode();
            if (local != null) {
                for (IGridConnection link : local.getConnections()) {
                    if (link == previous) {
                        previous.destroy();
                        break;
                    }
                }
            }
        }
        output.invalidateTargets();
    }

    /**
     * Requires a known owner id and a security cache on the grid; a grid without one denies every
     * permission.
     */
    boolean permits(IGrid grid, SecurityPermissions permission) {
        if (grid == null || playerId < 0) {
            return false;
        }
        ISecurityGrid security = grid.getCache(ISecurityGrid.class);
        return security != null && security.hasPermission(playerId, permission);
    }

    /**
     * Returns the grid only when integration is enabled, the node is ready and active, the owner
     * may inject and the grid is powered. Otherwise it returns null, which makes
     * ae2ExportConnected false.
     */
    IGrid exportGrid() {
        if (!ae2ExportAvailable()) {
            return null;
        }
        IGridNode node = getActionableNode();
        if (node == null || !node.isActive()) {
            return null;
        }
        IGrid grid = node.getGrid();
        if (!permits(grid, SecurityPermissions.INJECT)) {
            return null;
        }
        IEnergyGrid energy = grid.getCache(IEnergyGrid.class);
        return energy != null && energy.isNetworkPowered() ? grid : null;
    }

    @Override
    protected void exportToME() {
        // Nothing is pushed while the node is suspended.
        if (ready) {
            output.push();
        }
    }

    @Override
    protected boolean ae2ExportAvailable() {
        return DysonIntegrationSettings.isAeNetworkEnabled();
    }

    @Override
    protected boolean ae2ExportConnected() {
        return exportGrid() != null;
    }

    @Override
    protected NBTTagList ae2ExportTargets(boolean force) {
        return output.targets(force);
    }

    @Override
    protected String bindAE2ExportTarget(int kind, String id) {
        return output.bind(kind, id);
    }

    /**
     * Saves the proxy state into offline and lets the proxy tear down the node as on chunk unload.
     * It then reads the saved data back into the proxy, so a later save still contains it.
     */
    private void suspend() {
        disconnect();
        offline = new NBTTagCompound();
        proxy.writeToNBT(offline);
        proxy.onChunkUnload();
        proxy.readFromNBT(offline);
        ready = false;
    }

    @Override
    public void onChunkUnload() {
        if (ready) {
            suspend();
        }
        super.onChunkUnload();
    }

    @Override
    public void func_145843_s() {
        // The wireless link is dropped before the proxy is invalidated, then the tile is marked
        // not ready.
        if (ready) {
            disconnect();
        }
        proxy.invalidate();
        ready = false;
        super.func_145843_s();
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // Owner id and any stored node state are restored here, but the node itself is brought up
        // later by func_145845_h.
        playerId = tag.func_150297_b("MiningAE2Owner", 3) ? tag.func_74762_e("MiningAE2Owner") : -1;
        offline = tag.func_150297_b(NODE_TAG, 10) ? (NBTTagCompound) tag.func_74737_b() : null;
        proxy.readFromNBT(offline);
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74768_a("MiningAE2Owner", playerId);
        // While suspended, the saved node state is written first, then the proxy writes its own
        // data to the same tag.
        if (offline != null) {
            tag.func_74782_a(NODE_TAG, offline.func_74775_l(NODE_TAG).func_74737_b());
        }
        proxy.writeToNBT(tag);
    }

    @Override
    public AENetworkProxy getProxy() {
        return proxy;
    }

    public IGridNode getActionableNode() {
        // Null while not ready, which hides the node from getGridNode on every side and stops
        // refreshWireless and exportGrid from using it.
        return ready ? proxy.getNode() : null;
    }

    @Override
    public IGridNode getGridNode(ForgeDirection side) {
        return getActionableNode();
    }

    @Override
    public DimensionalCoord getLocation() {
        return new DimensionalCoord(this);
    }

    @Override
    public AECableType getCableConnectionType(ForgeDirection direction) {
        return AECableType.GLASS;
    }

    @Override
    public void gridChanged() {
        // A grid change can alter which targets are reachable, so cached targets are dropped.
        output.invalidateTargets();
        func_70296_d();
    }

    @Override
    public void securityBreak() {
        // A security break removes only the wireless link; the node stays up and may relink on a
        // later search.
        disconnect();
    }
}
