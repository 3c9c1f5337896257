/*
 * Hooks the return of three AE2 IO port accessors: the sub-inventory lookup, the internal
 * inventory and the per-side automation inventory. Each result is replaced with a copy that
 * refuses bulk cells. One filter, built when the class initialises, is shared by every port.
 * @Pseudo marks the target class as possibly absent.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonIOPortBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "appeng.blockentity.storage.IOPortBlockEntity")
public abstract class IOPortBulkCellRestrictionMixin {
    @Unique
    private static final Object DYSON_ADDON$NO_BULK_CELLS = Ae2ItemFilterBridge.createNoBulkCellFilter();

    @Inject(method = "getSubInventory", at = @At("RETURN"), cancellable = true)
    private void dysonAddon$filterCellSlots(ResourceLocation id, CallbackInfoReturnable<Object> cir) {
        // Only the CELLS segment is filtered, and other ids keep AE2's result. If cellsSegmentId
        // returns null, equals is false and nothing is wrapped.
        if (id != null && id.equals(Ae2ItemFilterBridge.cellsSegmentId())) {
            cir.setReturnValue(dysonAddon$filterBulkCells(cir.getReturnValue()));
        }
    }

    @Inject(method = "getInternalInventory", at = @At("RETURN"), cancellable = true)
    private void dysonAddon$filterInternalInventory(CallbackInfoReturnable<Object> cir) {
        cir.setReturnValue(dysonAddon$filterBulkCells(cir.getReturnValue()));
    }

    @Inject(method = "getExposedInventoryForSide", at = @At("RETURN"), cancellable = true)
    private void dysonAddon$filterAutomationInventory(Direction side, CallbackInfoReturnable<Object> cir) {
        cir.setReturnValue(dysonAddon$filterBulkCells(cir.getReturnValue()));
    }

    // The Dyson IO port subclass is exempt; it accepts bulk cells.
    @Unique
    private Object dysonAddon$filterBulkCells(Object inventory) {
        // The cast to Object lets the instanceof check compile, since the mixin class itself is
        // unrelated to the subclass type.
        if (inventory == null || (Object) this instanceof DysonIOPortBlockEntity) {
            return inventory;
        }
        return Ae2ItemFilterBridge.wrapFiltered(inventory, DYSON_ADDON$NO_BULK_CELLS);
    }
}
