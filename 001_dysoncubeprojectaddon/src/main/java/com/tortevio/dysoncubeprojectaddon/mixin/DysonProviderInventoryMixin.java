/*
 * Replaces the pattern inventory of each AE2 DualityInterface with a DysonPatternInventory. It
 * also skips crafting-list entries for stored patterns that this inventory rejects.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.me.helpers.AENetworkProxy;
import appeng.tile.inventory.AppEngInternalInventory;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternInventory;

import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DualityInterface.class, remap = false)
public abstract class DysonProviderInventoryMixin {

    @Shadow
    @Mutable
    @Final
    private AppEngInternalInventory patterns;

    @Inject(
            method = "<init>",
            at = @At("RETURN"),
            require = 1)
    private void dysonAddon$filterInterfacePatterns(
            AENetworkProxy gridProxy,
            IInterfaceHost iHost,
            CallbackInfo callback) {
        // Runs at constructor return and reads the slot count from the old patterns before
        // replacing it, so the new inventory keeps the same size. @Mutable allows overwriting the
        // final field.
        this.patterns = new DysonPatternInventory(
                (DualityInterface) (Object) this,
                iHost,
                this.patterns.func_70302_i_());
    }

    @Inject(method = "addToCraftingList", at = @At("HEAD"), cancellable = true, require = 1)
    private void dysonAddon$filterStoredPattern(int slot, CallbackInfo callback) {
        ItemStack stack = patterns.func_70301_a(slot);
        // A stack already in the slot is checked again with the inventory's own rule via
        // func_94041_b, and a rejected one is not added to the crafting list. Empty slots fall
        // through to AE2.
        if (stack != null && !patterns.func_94041_b(slot, stack)) {
            callback.cancel();
        }
    }
}
