/*
 * Creates a BigNumberEnergyOutputPortBlockEntity for each placement. It gives a ticker only when
 * the level's f_46443_ flag is false, and that ticker calls the port's tick(); with the flag set,
 * no ticker is returned.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BigNumberEnergyOutputPortBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The port that hands out the energy of adjacent Dyson hubs; it has no screen; its block entity ticks on the server only. */
public class BigNumberEnergyOutputPortBlock extends Block implements EntityBlock {
    public BigNumberEnergyOutputPortBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BigNumberEnergyOutputPortBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The instanceof check makes the shared ticker ignore any other block entity it is handed.
        return level.f_46443_ ? null : (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof BigNumberEnergyOutputPortBlockEntity port) port.tick();
        };
    }
}
