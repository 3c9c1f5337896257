package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.OperationMode;
import appeng.api.config.Settings;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.storage.IOPortBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Dyson IO port: an AE2 IO port that also takes the port-only bulk Dyson cells (the bulk-cell
 * filter spares it) and moves every Dyson cell in its bays exactly, before AE2's own pass.
 */
public class DysonIOPortBlockEntity extends IOPortBlockEntity {
    /** The input bays; 6 to 11 are AE2's output slots. */
    private static final int BAYS = 6;

    /** Grid changes made by the exact transfers are attributed to this port. */
    private final IActionSource source = IActionSource.ofMachine(this);

    public DysonIOPortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Ticks fast while the exact transfer still moves something, else at AE2's own rate. */
    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        boolean moved = false;
        IGrid grid = getMainNode().getGrid();
        if (getMainNode().isActive() && grid != null) {
            DysonExactNetworkTransfer.TickContext context = new DysonExactNetworkTransfer.TickContext(grid);
            OperationMode mode = getConfigManager().getSetting(Settings.OPERATION_MODE);
            for (int bay = 0; bay < BAYS; bay++) {
                ItemStack stack = getInternalInventory().getStackInSlot(bay);
                if (!(stack.m_41720_() instanceof DysonCellItem)) continue;
                // The save callback marks the port changed, so the rewritten cell is saved with it.
                StorageCell cell = StorageCells.getCellInventory(stack, this::saveChanges);
                moved |= DysonExactNetworkTransfer.transferNativePortCell(
                        context, cell, mode, grid.getEnergyService(), source).changed();
            }
        }
        TickRateModulation nativeRate = super.tickingRequest(node, ticksSinceLastCall);
        return moved ? TickRateModulation.URGENT : nativeRate;
    }
}
