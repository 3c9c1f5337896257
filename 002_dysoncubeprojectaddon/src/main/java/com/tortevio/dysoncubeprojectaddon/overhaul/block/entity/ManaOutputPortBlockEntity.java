/*
 * Port block entity that keeps no state of its own and, on each findHub call, rescans its
 * neighbours for a CosmicMiningHubBlockEntity, returning null if none is found.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ManaOutputPortBlockEntity extends BlockEntity {
    public ManaOutputPortBlockEntity(BlockPos pos, BlockState state) {
        super(OverhaulContent.getManaOutputPortBEType(), pos, state);
    }

    /**
     * Searches the six face neighbours for the owning hub.
     */
    public CosmicMiningHubBlockEntity findHub() {
        if (f_58857_ == null || m_58901_()) return null;
        // Directions are tried in Direction.values() order, so if more than one hub adjoins the
        // port, the first match in that order is returned.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = f_58858_.m_121945_(direction);
            if (f_58857_.m_46805_(neighbourPos) && f_58857_.m_7702_(neighbourPos) instanceof CosmicMiningHubBlockEntity hub) {
                return hub;
            }
        }
        return null;
    }
}
