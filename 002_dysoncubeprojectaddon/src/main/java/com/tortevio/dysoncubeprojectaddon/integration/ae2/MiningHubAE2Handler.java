package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;

/**
 * The mining hub's AE2 side: its output goes to the grid MiningHubAE2WirelessOutput resolves for it
 * (a wired node on the hub or its ports, else the nearest network), and its export rules bind to the
 * cells of that grid's drives (AE2ExportStorageTargets).
 */
final class MiningHubAE2Handler implements CosmicMiningHubBlockEntity.AE2Handler {
    @Override
    public void push(CosmicMiningHubBlockEntity hub) {
        MiningHubAE2WirelessOutput.push(hub);
    }

    @Override
    public boolean connected(CosmicMiningHubBlockEntity hub) {
        return MiningHubAE2WirelessOutput.isConnected(hub);
    }

    @Override
    public String storageCells(CosmicMiningHubBlockEntity hub) {
        return AE2ExportStorageTargets.options(hub);
    }

    @Override
    public AE2StorageCellTarget bind(CosmicMiningHubBlockEntity hub, AE2StorageCellTarget requested) {
        return AE2ExportStorageTargets.bind(hub, requested);
    }
}
