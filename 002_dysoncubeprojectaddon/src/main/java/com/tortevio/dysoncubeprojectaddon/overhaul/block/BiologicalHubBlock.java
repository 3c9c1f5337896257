package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalJointControllerBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalProcessingHubBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A biological hub machine. Its block entity ticks on the server only; using the block sends the
 * hub's screen to the player.
 */
public class BiologicalHubBlock extends Block implements EntityBlock {
    private final BlockEntityType.BlockEntitySupplier<? extends BiologicalHubBlockEntity> factory;

    public BiologicalHubBlock(Properties properties,
                              BlockEntityType.BlockEntitySupplier<? extends BiologicalHubBlockEntity> factory) {
        super(properties);
        this.factory = factory;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return factory.m_155267_(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        return level.f_46443_ ? null : (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof BiologicalHubBlockEntity hub) hub.tick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return BiologicalHubInteraction.useWithoutItem(level.f_46443_, () -> open(level, pos, player, hand));
    }

    /**
     * A hub nobody owns yet is claimed by the first player to use it. The result is false when the
     * player may not use the hub, so no screen was sent. A spawn egg held at a catch hub makes its
     * creature the hub's target before the screen opens.
     */
    private static boolean open(Level level, BlockPos pos, Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.m_7702_(pos) instanceof BiologicalHubBlockEntity hub)) {
            return false;
        }
        if (hub.ownerUuid() == null) hub.setOwner(player.m_20148_());
        if (!hub.canUse(player)) return false;
        if (hub instanceof BiologicalCatchHubBlockEntity capture) {
            capture.selectTargetFromEgg(player.m_21120_(hand));
            capture.openGui(serverPlayer);
        } else if (hub instanceof BiologicalProcessingHubBlockEntity processor) {
            processor.openGui(serverPlayer);
        } else if (hub instanceof BiologicalJointControllerBlockEntity controller) {
            controller.sendSnapshot(serverPlayer, 0L);
        }
        return true;
    }

    /** A hub that is broken or replaced gives up its ownership claim. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof BiologicalHubBlockEntity hub) {
            hub.releaseOwnership();
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
