/*
 * Base tile for output ports that reach their mining hub through a cluster of adjacent ports and
 * trigger the hub's output. Every fifth server tick, the update method asks hub() for the hub and
 * calls pushOutputs with flags saying whether this is an item or a fluid port. hub() caches a
 * breadth-first search result for one world tick, then checks that the hub is still loaded and
 * still the tile at its position. The search yields null when two different hubs touch the cluster
 * or the cluster grows past 512 ports.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

abstract class MiningOutputPort extends TileEntity {
    private static final int MAX_PORTS = 512;
    /**
     * Starting at Long.MIN_VALUE makes the first call always search.
     */
    private long sampledAt = Long.MIN_VALUE;
    private CosmicMiningHubTile sampledHub;

    @Override
    public void func_145845_h() {
        // Runs only on server ticks divisible by five, such as 0, 5 and 10.
        if (field_145850_b == null || field_145850_b.field_72995_K || func_145837_r()
                || field_145850_b.func_82737_E() % 5 != 0) return;
        CosmicMiningHubTile hub = hub();
        if (hub != null) hub.pushOutputs(this, this instanceof MiningItemOutputPort,
                this instanceof MiningFluidOutputPort);
    }

    final CosmicMiningHubTile hub() {
        if (field_145850_b == null || field_145850_b.field_72995_K || func_145837_r()) return null;
        long now = field_145850_b.func_82737_E();
        // One search per port per tick; further calls in the same tick, such as repeated inventory
        // access, reuse the result.
        if (sampledAt != now) {
            sampledHub = findUniqueHub();
            sampledAt = now;
        }
        CosmicMiningHubTile hub = sampledHub;
        if (hub == null || hub.func_145837_r() || !field_145850_b.func_72899_e(hub.field_145851_c,
                hub.field_145848_d, hub.field_145849_e)) return null;
        TileEntity loaded = field_145850_b.func_147438_o(hub.field_145851_c, hub.field_145848_d, hub.field_145849_e);
        // The identity check rejects a cached hub that another tile has replaced at the same
        // position.
        return loaded == hub ? hub : null;
    }

    /** Resolves the hub reachable through a connected cluster, or null for missing or ambiguous links. */
    public final CosmicMiningHubTile connectedMiningHub() {
        return hub();
    }

    private CosmicMiningHubTile findUniqueHub() {
        Set<MiningOutputPort> seen = new HashSet<>();
        ArrayDeque<MiningOutputPort> pending = new ArrayDeque<>();
        pending.add(this);
        seen.add(this);
        CosmicMiningHubTile hub = null;
        while (!pending.isEmpty()) {
            MiningOutputPort current = pending.removeFirst();
            for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
                int x = current.field_145851_c + side.offsetX;
                int y = current.field_145848_d + side.offsetY;
                int z = current.field_145849_e + side.offsetZ;
                if (!field_145850_b.func_72899_e(x, y, z)) continue;
                TileEntity tile = field_145850_b.func_147438_o(x, y, z);
                if (tile instanceof CosmicMiningHubTile && !tile.func_145837_r()) {
                    // A second, different hub makes the link ambiguous; the same hub reached from
                    // several ports counts once.
                    if (hub != null && hub != tile) return null;
                    hub = (CosmicMiningHubTile) tile;
                } else if (tile instanceof MiningOutputPort && !tile.func_145837_r()
                        && seen.add((MiningOutputPort) tile)) {
                    // The starting port is in the set, so the search stops when a 513th port is
                    // found.
                    if (seen.size() > MAX_PORTS) return null;
                    pending.add((MiningOutputPort) tile);
                }
            }
        }
        return hub;
    }
}
