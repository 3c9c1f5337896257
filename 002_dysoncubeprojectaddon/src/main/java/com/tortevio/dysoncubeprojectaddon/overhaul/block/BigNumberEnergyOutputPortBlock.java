package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BigNumberEnergyOutputPortBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The port that hands out the energy of adjacent Dyson hubs; it has no screen and no tick. */
public class BigNumberEnergyOutputPortBlock extends Block implements EntityBlock {
    public BigNumberEnergyOutputPortBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BigNumberEnergyOutputPortBlockEntity(pos, state);
    }
}
