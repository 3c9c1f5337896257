package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Base of the item and fluid output ports. A port serves the one hub its cluster of touching
 * ports reaches, and may carry an AE2 node, installed through AE2GridBridgeLifecycle when AE2 is
 * present, that mounts the hub's output on a grid.
 */
abstract class MiningOutputPortBlockEntity extends BlockEntity {
    private static final String GRID_DATA = "ae2GridNode";

    private MiningPortGridBridge gridBridge;
    /** Node data loaded before a bridge was installed; handed to it once it is. */
    private CompoundTag savedGrid;
    private long sampledAt = Long.MIN_VALUE;
    private CosmicMiningHubBlockEntity sampledHub;

    protected MiningOutputPortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The hub the port cluster reaches, or null on the client, for none or for two. The search runs
     * at most once per game tick; the cached hub must still be the block entity at its position.
     */
    public CosmicMiningHubBlockEntity findHub() {
        if (f_58857_ == null || f_58857_.f_46443_ || m_58901_()) return null;
        long now = f_58857_.m_46467_();
        if (now != sampledAt) {
            sampledHub = MiningConnectionResolver.findHub(this, null);
            sampledAt = now;
        }
        CosmicMiningHubBlockEntity hub = sampledHub;
        return hub != null && !hub.m_58901_() && f_58857_.m_46805_(hub.m_58899_())
                && f_58857_.m_7702_(hub.m_58899_()) == hub ? hub : null;
    }

    /** Installs the port's AE2 node; node data loaded earlier goes to it at once. */
    public void attachGridBridge(MiningPortGridBridge bridge) {
        gridBridge = bridge;
        if (bridge != null && savedGrid != null) {
            bridge.load(savedGrid);
            savedGrid = null;
        }
    }

    public MiningPortGridBridge gridBridge() {
        return gridBridge;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        AE2GridBridgeLifecycle.initialize(this);
        if (gridBridge != null) gridBridge.onLoad();
    }

    @Override
    public void onChunkUnloaded() {
        if (gridBridge != null) gridBridge.onChunkUnloaded();
        super.onChunkUnloaded();
    }

    @Override
    public void m_7651_() {
        if (gridBridge != null) gridBridge.setRemoved();
        super.m_7651_();
    }

    @Override
    public void m_6339_() {
        super.m_6339_();
        if (gridBridge != null) gridBridge.clearRemoved();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        CompoundTag data = gridBridge == null ? savedGrid : gridBridge.save();
        if (data != null && !data.m_128456_()) tag.m_128365_(GRID_DATA, data);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (!tag.m_128425_(GRID_DATA, Tag.TAG_COMPOUND)) return;
        if (gridBridge == null) savedGrid = tag.m_128469_(GRID_DATA);
        else gridBridge.load(tag.m_128469_(GRID_DATA));
    }
}
