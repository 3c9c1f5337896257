/*
 * Finds the one mining hub that may feed a processor. A breadth-first search starts at the
 * processor, crosses adjacent MiningOutputPort tiles, and collects every CosmicMiningHubTile next
 * to the processor or to any port it reaches. The candidates are then filtered by owner and
 * activity. A hub is returned only when exactly one qualifies and its claimProcessingOwner call
 * succeeds for the observer.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/// Resolves the single mining hub that feeds a processor through connected output ports.
public final class MiningProcessingConnection {

    /**
     * Limit on visited tiles, counting the processor. A larger port network returns no source
     * instead of a partial search result.
     */
    private static final int MAX_NODES = 512;

    private MiningProcessingConnection() {
    }

    public static CosmicMiningHubTile findSource(TileEntity processor, UUID observerOwner) {
        // A null observer, or a processor that HubOwnershipSavedData.isLive rejects, yields no
        // source.
        if (observerOwner == null || !HubOwnershipSavedData.isLive(processor)) {
            return null;
        }
        World world = processor.func_145831_w();
        // An identity-based set, so tiles are compared by reference rather than by equals.
        Set<TileEntity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<TileEntity> pending = new ArrayDeque<>();
        visited.add(processor);
        pending.add(processor);
        Set<CosmicMiningHubTile> sources = new LinkedHashSet<>();
        // Follow loaded output ports in every direction and collect adjacent hubs.
        while (!pending.isEmpty()) {
            TileEntity current = pending.removeFirst();
            for (ForgeDirection direction : ForgeDirection.VALID_DIRECTIONS) {
                int nx = current.field_145851_c + direction.offsetX;
                int ny = current.field_145848_d + direction.offsetY;
                int nz = current.field_145849_e + direction.offsetZ;
                // Positions where func_72899_e is false are skipped without looking up a tile.
                if (!world.func_72899_e(nx, ny, nz)) {
                    continue;
                }
                TileEntity tile = world.func_147438_o(nx, ny, nz);
                if (tile == null || tile.func_145837_r()) {
                    continue;
                }
                // visited.add returns false for a port already seen, so each port is queued once
                // and loops in the port network end. Hubs are never added to visited.
                if (tile instanceof MiningOutputPort && visited.add(tile)) {
                    if (visited.size() > MAX_NODES) {
                        return null;
                    }
                    pending.addLast(tile);
                } else if (tile instanceof CosmicMiningHubTile) {
                    // The LinkedHashSet keeps a hub reached from several ports only once, in
                    // discovery order.
                    sources.add((CosmicMiningHubTile) tile);
                }
            }
        }
        // Unowned hubs and active hubs of the same owner qualify; more than one is ambiguous.
        CosmicMiningHubTile chosen = null;
        for (CosmicMiningHubTile source : sources) {
            UUID connectedOwner = source.ownerUuid();
            // An owned hub qualifies only if its owner equals the observer and
            // isActiveProcessingSource is true; a hub with a null owner passes this filter.
            if (connectedOwner != null
                    && (!observerOwner.equals(connectedOwner) || !source.isActiveProcessingSource())) {
                continue;
            }
            if (chosen != null) {
                // A second qualifying hub makes the choice ambiguous, so no hub is returned.
                return null;
            }
            chosen = source;
        }
        return chosen != null && chosen.claimProcessingOwner(observerOwner) ? chosen : null;
    }

}
