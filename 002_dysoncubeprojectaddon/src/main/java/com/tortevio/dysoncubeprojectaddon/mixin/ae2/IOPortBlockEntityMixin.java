/*
 * Sends the I/O port's per-cell transfer to DysonExactNetworkTransfer.transferNativePortCell for
 * DysonStorageCellInventory cells, while other cells go through AE2's own transferContents. A tick
 * context is created lazily on the first such cell and shared by every later Dyson cell in the
 * same tickingRequest. A changed flag records whether any exact transfer reported a change. The
 * HEAD hook resets both fields, and the RETURN hook turns a changed tick into URGENT.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.config.Settings;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.storage.cells.StorageCell;
import appeng.api.util.IConfigManager;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonExactNetworkTransfer;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonStorageCellInventory;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "appeng.blockentity.storage.IOPortBlockEntity", remap = false)
@Pseudo
public abstract class IOPortBlockEntityMixin {
    /**
     * Action source of the port, passed to each exact transfer.
     */
    @Shadow
    @Final
    private IActionSource mySrc;

    @Shadow
    public abstract IConfigManager getConfigManager();

    /**
     * Null at the start of each tick and until the first Dyson cell is seen. Resetting it at HEAD
     * keeps one tick's context out of the next.
     */
    @Unique
    private DysonExactNetworkTransfer.TickContext dcpAddon$exactContext;

    @Unique
    private boolean dcpAddon$exactChanged;

    @Inject(method = "tickingRequest", at = @At("HEAD"), remap = false, require = 1)
    private void dcpAddon$beginExactTick(
            IGridNode node,
            int ticksSinceLastCall,
            CallbackInfoReturnable<TickRateModulation> callback) {
        dcpAddon$exactContext = null;
        dcpAddon$exactChanged = false;
    }

    @Inject(method = "tickingRequest", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private void dcpAddon$finishExactTick(
            IGridNode node,
            int ticksSinceLastCall,
            CallbackInfoReturnable<TickRateModulation> callback) {
        // The return value is overridden only when a change occurred; otherwise the original
        // modulation stands.
        if (dcpAddon$exactChanged) {
            callback.setReturnValue(TickRateModulation.URGENT);
        }
    }

    @Inject(
            method = "transferContents",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1)
    private void dcpAddon$transferExactCell(
            IGrid grid,
            StorageCell cell,
            long operations,
            CallbackInfoReturnable<Long> callback) {
        if (!(cell instanceof DysonStorageCellInventory)) {
            return;
        }
        if (dcpAddon$exactContext == null) {
            dcpAddon$exactContext = new DysonExactNetworkTransfer.TickContext(grid);
        }
        DysonExactNetworkTransfer.PortTransfer result = DysonExactNetworkTransfer.transferNativePortCell(
                dcpAddon$exactContext,
                cell,
                getConfigManager().getSetting(Settings.OPERATION_MODE),
                grid.getEnergyService(),
                mySrc);
        // The |= keeps the flag true once any cell in the tick has changed. For example, a changed
        // cell followed by an unchanged one leaves true.
        dcpAddon$exactChanged |= result.changed();
        // Setting a return value cancels AE2's transfer for this cell and returns the incoming
        // operations count unchanged, whatever the exact transfer moved.
        callback.setReturnValue(operations);
    }
}
