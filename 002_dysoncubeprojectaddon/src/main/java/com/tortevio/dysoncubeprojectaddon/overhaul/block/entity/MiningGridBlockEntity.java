/*
 * Abstract block entity that hands its grid membership to a GridBridge, which a static,
 * replaceable factory builds lazily. Grid data read before the bridge exists waits in savedGrid
 * and is passed to load on the first gridBridge() call. Saving writes either that pending tag or
 * the bridge's own save output under GRID_DATA. onLoad and m_6339_ schedule creation when f_58857_
 * is non-null and f_46443_ is false, while onChunkUnloaded and m_7651_ destroy any existing
 * bridge.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity that takes part in a mining grid through an injected
 * GridBridge and keeps the grid state in its saved data.
 */
public abstract class MiningGridBlockEntity extends BlockEntity {
    private static final String GRID_DATA = "dysonMiningGrid";
    /**
     * The default factory returns null, so until setGridFactory is called every hook finds no
     * bridge and skips it.
     */
    private static Function<MiningGridBlockEntity, GridBridge> gridFactory = owner -> null;

    private GridBridge gridBridge;
    // Grid data loaded before the bridge was created; applied once it exists.
    private CompoundTag savedGrid;

    protected MiningGridBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Sets the factory used to create the grid bridge of each block entity. */
    public static void setGridFactory(Function<MiningGridBlockEntity, GridBridge> factory) {
        gridFactory = factory;
    }

    public final GridBridge gridBridge() {
        if (gridBridge == null) {
            // While the factory keeps returning null, each call tries it again.
            gridBridge = gridFactory.apply(this);
            if (gridBridge != null && savedGrid != null) {
                // The pending tag is applied once and then cleared, so later saves come from the
                // bridge itself.
                gridBridge.load(savedGrid);
                savedGrid = null;
            }
        }
        return gridBridge;
    }

    protected final void refreshGridStorage() {
        if (gridBridge != null) gridBridge.refreshStorage();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            GridBridge bridge = gridBridge();
            if (bridge != null) bridge.scheduleCreation();
        }
    }

    @Override
    public void onChunkUnloaded() {
        if (gridBridge != null) gridBridge.destroy();
        super.onChunkUnloaded();
    }

    @Override
    public void m_7651_() {
        if (gridBridge != null) gridBridge.destroy();
        super.m_7651_();
    }

    @Override
    public void m_6339_() {
        super.m_6339_();
        reviveCaps();
        // Unlike onLoad, this only reschedules a bridge that already exists and never calls the
        // factory.
        if (gridBridge != null && f_58857_ != null && !f_58857_.f_46443_) {
            gridBridge.scheduleCreation();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // With no bridge yet, the pending tag is written back unchanged, so loaded data survives a
        // save. A null or empty result writes no GRID_DATA entry at all.
        CompoundTag data = gridBridge == null ? savedGrid : gridBridge.save();
        if (data != null && !data.m_128456_()) tag.m_128365_(GRID_DATA, data);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        CompoundTag data = tag.m_128469_(GRID_DATA);
        if (gridBridge == null) savedGrid = data;
        else gridBridge.load(data);
    }

    public interface GridBridge {
        void scheduleCreation();

        void destroy();

        void refreshStorage();

        void load(CompoundTag tag);

        CompoundTag save();
    }
}
