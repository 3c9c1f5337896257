/*
 * Decides how the wireless bridge nodes present themselves to the grid: every side is exposed with
 * a smart cable type. It also classifies what a node is linked to. It does a breadth-first walk
 * over in-world connections from a starting node, expanding only through nodes that carry the
 * AE2WirelessGridConnection service. It reports whether a node without that service is reachable
 * and whether any visited bridge holds a wireless link.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGridNode;
import appeng.api.util.AECableType;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;

import net.minecraft.core.Direction;

final class AE2GridConnectionPolicy {
    private AE2GridConnectionPolicy() {
    }

    static EnumSet<Direction> exposedSides() {
        return EnumSet.allOf(Direction.class);
    }

    static AECableType cableType(Direction direction) {
        return AECableType.SMART;
    }

    // Walks in-world connections through bridge nodes; any reachable non-bridge node counts as a wired link.
    static NetworkConnections networkConnections(IGridNode local) {
        if (local == null) {
            return new NetworkConnections(false, false);
        }
        // Visited nodes are tracked by identity, so each node is expanded at most once and cycles
        // between bridges cannot loop forever.
        var visited = Collections.newSetFromMap(new IdentityHashMap<IGridNode, Boolean>());
        var pending = new ArrayDeque<IGridNode>();
        pending.add(local);

        var wireless = false;
        while (!pending.isEmpty()) {
            var node = pending.removeFirst();
            // A node can be queued twice when two bridges both touch it, so the second copy is
            // skipped here.
            if (!visited.add(node)) {
                continue;
            }

            var bridge = node.<AE2WirelessGridConnection>getService(AE2WirelessGridConnection.class);
            if (bridge != null && bridge.hasWirelessConnection()) {
                wireless = true;
            }

            var connections = node.getInWorldConnections();
            if (connections == null) {
                continue;
            }
            for (var connection : connections.values()) {
                if (connection == null) {
                    continue;
                }
                var adjacent = connection.getOtherSide(node);
                if (adjacent == null) {
                    continue;
                }
                if (adjacent.getService(AE2WirelessGridConnection.class) == null) {
                    // The walk stops at the first non-bridge neighbour, so the wireless flag only
                    // reflects bridges dequeued before that point.
                    return new NetworkConnections(true, wireless);
                }
                pending.addLast(adjacent);
            }
        }
        // Reached only when every reachable node carries the bridge service.
        return new NetworkConnections(false, wireless);
    }

    record NetworkConnections(
            boolean wired,
            boolean wireless) {
    }
}
