package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.OperationMode;
import appeng.api.config.Settings;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.IMEInventory;
import appeng.tile.storage.TileIOPort;

import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;

import net.minecraftforge.common.util.ForgeDirection;

/**
 * Lets ordinary AE2 IO ports perform an exact transfer when the cell they work
 * on is a Dyson cell.
 */
public final class NativePortExactPass {
    private NativePortExactPass() {}

    /**
     * Attempts an exact transfer for an ordinary (non-Dyson) IO port. Returns
     * true only if the transfer happened.
     */
    public static boolean move(TileIOPort port, IMEInventory<?> source,
            IMEInventory<?> destination) {
        // The Dyson IO port itself is excluded. Returning false means nothing was moved here.
        if (!DysonIntegrationSettings.isAeNetworkEnabled() || port instanceof DysonIOPortTile) {
            return false;
        }
        boolean fill = port.getConfigManager()
                .getSetting(Settings.OPERATION_MODE) == OperationMode.FILL;
        // In FILL mode the cell sits in the port as the destination; otherwise it is the source.
        IMEInventory<?> localCell = fill ? destination : source;
        if (!(localCell instanceof DysonCellInventory cell)) {
            return false;
        }
        IGridNode node = port.getGridNode(ForgeDirection.UNKNOWN);
        if (node == null) {
            return false;
        }
        if (!DysonExactCellTransfer.transfer(node, cell, fill,
                new MachineSource(port))) {
            return false;
        }
        // Reached only after a successful exact transfer.
        port.func_70296_d();
        return true;
    }
}
