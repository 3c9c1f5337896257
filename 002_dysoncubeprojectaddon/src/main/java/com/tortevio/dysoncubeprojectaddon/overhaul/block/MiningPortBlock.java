package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A port of the cosmic mining hub (item output, fluid output, laser energy input). It has no
 * screen and no tick: the hub reaches it and does the work.
 */
public class MiningPortBlock extends Block implements EntityBlock {
    private final BlockEntityType.BlockEntitySupplier<? extends BlockEntity> factory;

    public MiningPortBlock(Properties properties, BlockEntityType.BlockEntitySupplier<? extends BlockEntity> factory) {
        super(properties);
        this.factory = factory;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return factory.m_155267_(pos, state);
    }
}
