/*
 * Holds at most one AE2 grid connection between a local node and a target node. connect builds it
 * through a factory (GridHelper::createConnection by default), replacing any earlier link.
 * isConnected checks that the stored link is still live. disconnect drops the fields and destroys
 * the connection.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

import java.util.function.BiFunction;

final class AE2WirelessGridLink {
    private IGridConnection connection;
    private IGridNode localNode;
    private IGridNode targetNode;

    boolean isConnected(IGridNode local) {
        // True only if the same local node is asked about and the stored connection object still
        // appears, by identity, in both nodes' connection lists.
        if (connection != null
                && local == localNode
                && containsConnection(localNode, connection)
                && containsConnection(targetNode, connection)) {
            return true;
        }
        // On any mismatch the fields are reset without destroying the connection.
        clear();
        return false;
    }

    boolean connect(IGridNode local, IGridNode target) {
        return connect(local, target, GridHelper::createConnection);
    }

    boolean connect(
            IGridNode local,
            IGridNode target,
            BiFunction<IGridNode, IGridNode, IGridConnection> factory) {
        if (local == null || target == null || local == target) {
            return false;
        }
        try {
            var localGrid = local.getGrid();
            var targetGrid = target.getGrid();
            // If both nodes already share a grid, this reports success without creating or
            // recording a connection. A later isConnected therefore returns false.
            if (localGrid != null && localGrid == targetGrid) {
                return true;
            }
            // A null local grid is allowed, but the target must already belong to a grid.
            if (targetGrid == null || factory == null) {
                return false;
            }
            // Any previous link is destroyed first, so only one link exists at a time.
            disconnect();
            connection = factory.apply(local, target);
            if (connection == null) {
                clear();
                return false;
            }
            localNode = local;
            targetNode = target;
            return true;
        } catch (RuntimeException failure) {
            clear();
            return false;
        }
    }

    void disconnect() {
        var current = connection;
        // Fields are reset before destroy, so they end up cleared even if destroy throws.
        clear();
        if (current != null) {
            try {
                current.destroy();
            } catch (RuntimeException failure) {
                // Failures while destroying the connection are ignored.
            }
        }
    }

    private static boolean containsConnection(IGridNode node, IGridConnection candidate) {
        return node != null
                && node.getConnections() != null
                && node.getConnections().stream().anyMatch(connection -> connection == candidate);
    }

    private void clear() {
        connection = null;
        localNode = null;
        targetNode = null;
    }
}
