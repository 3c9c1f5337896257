/*
 * Finds the AE2 grid node behind a block position and, when that node has no wired connection,
 * links it through its wireless connection service to the nearest eligible powered node.
 * resolveNetwork and resolveMachineNetwork are the entry points. inspect locates a node host and
 * picks a node from it. resolveConnection chooses between the wired path, an existing wireless
 * link and a new wireless link, and discover supplies the candidates from scanLoadedNodes. Scan
 * results are cached per requesting block entity as weak references, every cached entry is
 * revalidated before selection, and one forced rescan happens when all cached entries fail.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Resolves the AE2 grid a node belongs to. Nodes without a wired connection are linked wirelessly
 * to the nearest eligible, powered node found in loaded chunks within a fixed chunk radius.
 */
final class AE2WirelessTargetResolver {
    /**
     * Chunks scanned on each side of the origin's chunk, giving a 17 by 17 square of 289 chunks.
     */
    private static final int DISCOVERY_CHUNK_RADIUS = 8;
    /**
     * Scan results keyed by the requesting block entity; they hold positions and weak owner
     * references, not nodes.
     */
    private static final TimedGridSnapshotCache<BlockEntity, List<LocatedNodeReference>>
            CACHE = new TimedGridSnapshotCache<>(20L);
    private AE2WirelessTargetResolver() {
    }

    /**
     * Returns null unless the position passes the level's m_46805_ check and both an inspected
     * node and a block entity exist there; the discovery supplier captures that block entity as
     * its cache key.
     */
    static Target resolveNetwork(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) return null;
        Target local = inspect(level, pos);
        if (local == null || local.node() == null) return null;
        BlockEntity owner = loadedOwner(level, pos);
        if (owner == null) return null;
        return resolveConnection(
                local,
                () -> inspect(level, pos),
                () -> discover(level, pos, owner));
    }

    /**
     * The network of a mod machine: its own wired node first, then a wired node of an adjacent
     * machine part that links for it (a block with its own wireless link service, such as an
     * output port), and otherwise the machine's own resolution, wireless included.
     */
    static Target resolveMachineNetwork(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) return null;
        Target own = inspect(level, pos);
        if (own != null && own.node() != null
                && AE2GridConnectionPolicy.networkConnections(own.node()).wired()) {
            return resolveNetwork(level, pos);
        }
        // Neighbours are tried in Direction.values() order and the first match wins. A neighbour
        // counts only when it has its own wireless service and is wired, so resolving through it
        // also drops that neighbour's wireless link.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.m_121945_(direction);
            if (!level.m_46805_(neighbor)) continue;
            Target adjacent = inspect(level, neighbor);
            if (adjacent != null && adjacent.node() != null
                    && adjacent.node().getService(AE2WirelessGridConnection.class) != null
                    && AE2GridConnectionPolicy.networkConnections(adjacent.node()).wired()) {
                return resolveNetwork(level, neighbor);
            }
        }
        // No wired path was found, so the machine's own node is resolved, which may create a new
        // wireless link.
        return resolveNetwork(level, pos);
    }

    /**
     * A wired connection takes precedence and drops any wireless link. Without any connection a
     * discovered node is connected wirelessly; an existing wireless link is kept while usable.
     */
    static Target resolveConnection(
            Target local, Supplier<Target> refresh, Supplier<Target> discover) {
        if (local == null || local.node() == null) return null;
        AE2WirelessGridConnection connection = local.node().getService(
                AE2WirelessGridConnection.class);
        AE2GridConnectionPolicy.NetworkConnections state =
                AE2GridConnectionPolicy.networkConnections(local.node());
        if (state.wired()) {
            // Withdraw the wireless link and re-inspect the node after the change.
            if (connection != null && connection.hasWirelessConnection()) {
                connection.disconnectWireless();
                local = refresh.get();
            }
            return usable(local) ? local : null;
        }
        // Neither wired nor wireless: a node without a wireless service cannot link. Otherwise it
        // connects to the discovered node and is re-inspected, so the returned grid is the one
        // after joining.
        if (!state.wireless()) {
            if (connection == null) return null;
            Target discovered = discover.get();
            if (!usable(discovered) || !connection.connectWireless(discovered.node())) return null;
            Target connected = refresh.get();
            return usable(connected) ? connected : null;
        }
        // Only a wireless connection exists; it is kept while the node stays usable, and no nearer
        // node is searched for.
        return state.wireless() && usable(local) ? local : null;
    }

    /**
     * The Target's grid is read from the chosen node at call time; the result is null when there
     * is no live block entity, host or node at the position.
     */
    static Target inspect(ServerLevel level, BlockPos pos) {
        BlockEntity owner = loadedOwner(level, pos);
        if (owner == null || owner.m_58901_()) return null;
        // The block entity is used directly when it is itself a host; otherwise AE2's GridHelper
        // looks one up at the position.
        IInWorldGridNodeHost host = owner instanceof IInWorldGridNodeHost direct
                ? direct : GridHelper.getNodeHost(level, pos);
        if (host == null) return null;
        IGridNode node = findNode(host);
        return node == null ? null : new Target(node.getGrid(), node);
    }

    /**
     * The chunk is addressed by the coordinates shifted right by four, which divides by 16
     * rounding down, so block -1 maps to chunk -1.
     */
    private static BlockEntity loadedOwner(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.m_7726_().m_7131_(
                pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.m_62954_().get(pos);
    }

    /**
     * Equal AE2 distances are selected by the smaller {@link BlockPos#m_121878_()} and therefore
     * do not depend on chunk map iteration or discovery order.
     */
    static Target selectNearestNetwork(BlockPos origin, Iterable<LocatedNode> candidates) {
        // Candidates that fail usable are dropped before ordering; the null-grid Target exists
        // only for that check, and the returned grid is read from the node afterwards.
        return StreamSupport.stream(candidates.spliterator(), false)
                .filter(candidate -> candidate != null
                        && usable(new Target(null, candidate.node())))
                .min(Comparator.comparingDouble(
                        (LocatedNode candidate) -> candidate.position().m_123331_(origin))
                        .thenComparingLong(candidate -> candidate.position().m_121878_()))
                .map(candidate -> new Target(candidate.node().getGrid(), candidate.node()))
                .orElse(null);
    }

    private static Target discover(ServerLevel level, BlockPos origin, BlockEntity owner) {
        List<LocatedNodeReference> refs = CACHE.get(
                owner, level.m_46467_(),
                () -> scanLoadedNodes(level, origin));
        Target target = selectNearestNetwork(origin, resolveRefs(level, refs));
        // An empty scan result is returned as is, with no rescan. When cached entries exist but
        // none survive revalidation, the cache entry is dropped and the area is scanned once more.
        if (target == null && !refs.isEmpty()) {
            CACHE.invalidate(owner);
            target = selectNearestNetwork(
                    origin,
                    resolveRefs(
                            level,
                            CACHE.get(owner, level.m_46467_(), () -> scanLoadedNodes(level, origin))));
        }
        return target;
    }

    private static List<LocatedNode> resolveRefs(
            ServerLevel level, List<LocatedNodeReference> refs) {
        List<LocatedNode> result = new ArrayList<>();
        // An entry is skipped when its weak reference was cleared, m_58901_ is true for the owner,
        // or the position now holds a different block entity object. A surviving entry is
        // inspected again and must still be eligible.
        for (LocatedNodeReference ref : refs) {
            BlockEntity owner = ref.owner().get();
            if (owner == null || owner.m_58901_()) continue;
            if (loadedOwner(level, ref.position()) != owner) continue;
            Target target = inspect(level, ref.position());
            if (!eligible(target)) continue;
            result.add(new LocatedNode(ref.position(), target.node()));
        }
        return result;
    }

    private static List<LocatedNodeReference> scanLoadedNodes(ServerLevel level, BlockPos origin) {
        List<LocatedNodeReference> result = new ArrayList<>();
        int originChunkX = origin.m_123341_() >> 4;
        int originChunkZ = origin.m_123343_() >> 4;
        List<ChunkCandidate> chunks = new ArrayList<>();
        for (int chunkX = originChunkX - DISCOVERY_CHUNK_RADIUS;
             chunkX <= originChunkX + DISCOVERY_CHUNK_RADIUS; chunkX++) {
            for (int chunkZ = originChunkZ - DISCOVERY_CHUNK_RADIUS;
                 chunkZ <= originChunkZ + DISCOVERY_CHUNK_RADIUS; chunkZ++) {
                chunks.add(new ChunkCandidate(
                        chunkX, chunkZ, chunkDistance(origin, chunkX, chunkZ)));
            }
        }
        // A nearer block cannot exist in an unvisited chunk once this threshold is exceeded.
        chunks.sort(Comparator.comparingLong(ChunkCandidate::minimumDistance));
        double nearest = Double.MAX_VALUE;
        for (ChunkCandidate position : chunks) {
            // Chunks come in ascending minimum distance, so the first chunk whose nearest edge is
            // farther than the best hit ends the scan.
            if (position.minimumDistance() > nearest) break;
            LevelChunk chunk = level.m_7726_().m_7131_(
                    position.chunkX(), position.chunkZ());
            if (chunk == null) continue;
            for (BlockEntity candidate : List.copyOf(chunk.m_62954_().values())) {
                BlockPos candidatePos = candidate.m_58899_();
                if (candidate.m_58901_() || candidatePos.equals(origin)) continue;
                double distance = candidatePos.m_123331_(origin);
                // Ties pass this check, so the list keeps every candidate that equalled or beat
                // the best distance when it was seen. Earlier, farther entries remain as fallbacks
                // if nearer ones fail revalidation.
                if (distance > nearest) continue;
                if (!eligible(inspect(level, candidatePos))) continue;
                nearest = distance;
                // Only a weak owner reference is cached; resolveRefs revalidates it before use.
                result.add(new LocatedNodeReference(
                        candidatePos.m_7949_(), new WeakReference<>(candidate)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Squared horizontal distance from the origin to the nearest block column of the chunk. For
     * origin x 20 and chunkX 3 the chunk starts at 48, so deltaX is 28. For chunkX 1 (16 to 31)
     * the origin lies inside and deltaX is 0.
     */
    private static long chunkDistance(BlockPos origin, int chunkX, int chunkZ) {
        long minimumX = (long) chunkX << 4;
        long minimumZ = (long) chunkZ << 4;
        long deltaX = Math.max(0L, Math.max(
                minimumX - origin.m_123341_(), origin.m_123341_() - minimumX - 15L));
        long deltaZ = Math.max(0L, Math.max(
                minimumZ - origin.m_123343_(), origin.m_123343_() - minimumZ - 15L));
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * Prefers the first usable side node in Direction.values() order, then a usable main node from
     * getGridNode(null). It then falls back to the first non-null side node, and finally to the
     * main node even when unusable or null.
     */
    private static IGridNode findNode(IInWorldGridNodeHost host) {
        IGridNode fallback = null;
        for (Direction direction : Direction.values()) {
            IGridNode node = host.getGridNode(direction);
            if (node != null && usable(new Target(null, node))) return node;
            if (fallback == null) fallback = node;
        }
        IGridNode main = host.getGridNode(null);
        return main != null && usable(new Target(null, main))
                ? main : fallback != null ? fallback : main;
    }

    /**
     * Reject any endpoint that brings its own wireless service, even when it is not currently
     * engaged.
     */
    private static boolean eligible(Target target) {
        // Nodes that have a wireless service are never discovery targets, so a wireless link
        // always ends at a node that cannot itself link wirelessly.
        return usable(target)
                && target.node().getService(AE2WirelessGridConnection.class) == null;
    }

    /**
     * Usable means an active node on a grid whose energy service reports the network as powered.
     */
    static boolean usable(Target target) {
        if (target == null || target.node() == null || !target.node().isActive()) return false;
        IGrid grid = target.node().getGrid();
        return grid != null && grid.getEnergyService() != null
                && grid.getEnergyService().isNetworkPowered();
    }

    /**
     * grid is null in Targets built only to run usable on a node.
     */
    record Target(IGrid grid, IGridNode node) {
    }

    record LocatedNode(BlockPos position, IGridNode node) {
    }

    private record LocatedNodeReference(
            BlockPos position, WeakReference<BlockEntity> owner) {
    }

    private record ChunkCandidate(int chunkX, int chunkZ, long minimumDistance) {
    }
}
