package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;

import java.util.stream.Collectors;

/**
 * The mining hub's AE2 side: its output goes to the grid MiningHubAE2Output resolves for it (the
 * chosen target, else a wired node on the hub or its ports, else the nearest network), and its
 * export rules bind to the cells of that grid's drives.
 */
final class MiningHubAE2Handler implements CosmicMiningHubBlockEntity.AE2Handler {
    @Override
    public void push(CosmicMiningHubBlockEntity hub) {
        MiningHubAE2Output.push(hub);
    }

    @Override
    public boolean connected(CosmicMiningHubBlockEntity hub) {
        return MiningHubAE2Output.connected(hub);
    }

    @Override
    public String storageCells(CosmicMiningHubBlockEntity hub) {
        return MiningHubAE2Output.options(hub).stream().map(AE2StorageCellTarget::encode)
                .collect(Collectors.joining(";"));
    }

    @Override
    public AE2StorageCellTarget bind(CosmicMiningHubBlockEntity hub, AE2StorageCellTarget requested) {
        return MiningHubAE2Output.bind(hub, requested);
    }
}
