/*
 * Adds an exact transfer step to AE2's IO port. Each transferContents call first lets
 * NativePortExactPass.move act on the source and destination. Whether that moved anything is kept
 * in a flag that is reset at the start of each tickingRequest. The flag is OR-ed into the
 * item-transferred argument of shouldMove, so a tick where only the exact pass moved something
 * still counts as a transfer.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.storage.IMEInventory;
import appeng.tile.storage.TileIOPort;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.NativePortExactPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TileIOPort.class, remap = false)
public abstract class NativeIOPortMixin {

    @Unique
    private boolean dysonAddon$exactMoved;

    @Inject(method = "tickingRequest", at = @At("HEAD"), require = 1)
    private void dysonAddon$resetExactPass(
            IGridNode node,
            int ticksSinceLastCall,
            CallbackInfoReturnable<TickRateModulation> callback) {
        // Cleared per tick, so a move from an earlier tick cannot affect this tick's shouldMove
        // call.
        this.dysonAddon$exactMoved = false;
    }

    @Inject(method = "transferContents", at = @At("HEAD"), require = 1)
    private void dysonAddon$transferDysonCell(
            IEnergySource energy,
            IMEInventory<?> src,
            IMEInventory<?> destination,
            long itemPerTick,
            CallbackInfoReturnable<?> callback) {
        // Assigned, not OR-ed: if transferContents runs more than once in a tick, only the last
        // call's result remains.
        this.dysonAddon$exactMoved = NativePortExactPass.move((TileIOPort) (Object) this, src, destination);
    }

    @ModifyArg(
            method = "tickingRequest",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/tile/storage/TileIOPort;shouldMove(Lappeng/api/storage/IMEInventory;ZZZZLappeng/api/config/OperationMode;Lappeng/api/config/FullnessMode;)Z"),
            index = 3,
            require = 1)
    private boolean dysonAddon$includeExactMove(boolean itemTransferred) {
        // Index 3 counts from the IMEInventory argument, so it is the third boolean of the target
        // signature, itemTransferred.
        return itemTransferred || this.dysonAddon$exactMoved;
    }
}
