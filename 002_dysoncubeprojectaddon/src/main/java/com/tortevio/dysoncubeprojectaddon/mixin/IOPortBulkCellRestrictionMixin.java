/*
 * Wraps the inventories returned by the AE2 IO port block entity so that bulk storage cells cannot
 * be inserted through them. Three return-point injections (the cell sub-inventory, the whole
 * internal inventory and the per-side automation inventory) all pass their result through one
 * helper. That helper returns the inventory unchanged for the Dyson IO port subclass and otherwise
 * wraps it with one shared static filter.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.api.inventories.ISegmentedInventory;
import appeng.api.inventories.InternalInventory;
import appeng.util.inv.FilteredInternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonIOPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonStorageCellRules;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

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
    private static final IAEItemFilter DYSON_ADDON$NO_BULK_CELLS = new IAEItemFilter() {
        @Override
        public boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
            // Insertion is allowed for every stack the rules do not classify as a bulk cell.
            return !DysonStorageCellRules.isBulkCell(stack);
        }
    };

    @Inject(
            method = "getSubInventory",
            at = @At("RETURN"),
            cancellable = true
    )
    private void dysonAddon$filterCellSlots(ResourceLocation id, CallbackInfoReturnable<InternalInventory> cir) {
        // Sub-inventories with other ids are returned untouched; only the cell slots are filtered.
        if (ISegmentedInventory.CELLS.equals(id)) {
            cir.setReturnValue(this.dysonAddon$filterBulkCells(cir.getReturnValue()));
        }
    }

    @Inject(
            method = "getInternalInventory",
            at = @At("RETURN"),
            cancellable = true
    )
    private void dysonAddon$filterInternalInventory(CallbackInfoReturnable<InternalInventory> cir) {
        cir.setReturnValue(this.dysonAddon$filterBulkCells(cir.getReturnValue()));
    }

    @Inject(
            method = "getExposedInventoryForSide",
            at = @At("RETURN"),
            cancellable = true
    )
    private void dysonAddon$filterAutomationInventory(Direction side,
            CallbackInfoReturnable<InternalInventory> cir) {
        // Automation on every side sees the same filtered view, so pipes and hoppers cannot push
        // bulk cells in either.
        cir.setReturnValue(this.dysonAddon$filterBulkCells(cir.getReturnValue()));
    }

    @Unique
    private InternalInventory dysonAddon$filterBulkCells(InternalInventory inventory) {
        // The Dyson IO port subclass is allowed to accept bulk cells
        if (inventory == null || (Object) this instanceof DysonIOPortBlockEntity) {
            return inventory;
        }

        // Each call builds a fresh wrapper, while the filter instance itself is shared by all IO
        // ports.
        return new FilteredInternalInventory(inventory, DYSON_ADDON$NO_BULK_CELLS);
    }
}
