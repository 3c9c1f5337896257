/*
 * Narrows AE2's internal-inventory item check after the original result has been computed. A stack
 * that DysonPatternCodec.isDedicated accepts is refused by the pattern inventory of any
 * PatternProviderLogic that is not a DysonPatternProviderLogic. Every other stack and inventory
 * keeps the original answer.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.util.inv.AppEngInternalInventory;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternCodec;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternProviderLogic;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AppEngInternalInventory.class, remap = false)
@Pseudo
public abstract class DysonPatternInventoryMixin {
    @Inject(method = "isItemValid", at = @At("RETURN"), cancellable = true, require = 1)
    private void dcpAddon$restrictDedicatedPatterns(
            int slot,
            ItemStack stack,
            CallbackInfoReturnable<Boolean> callback) {
        if (!DysonPatternCodec.isDedicated(stack)) {
            return;
        }
        AppEngInternalInventory inventory = (AppEngInternalInventory) (Object) this;
        // The identity check against getPatternInv limits the refusal to the provider's own
        // pattern slots, so other inventories hosted by the same logic are left unchanged.
        if (inventory.getHost() instanceof PatternProviderLogic provider
                && provider.getPatternInv() == inventory
                && !(provider instanceof DysonPatternProviderLogic)) {
            // This hook can only turn the answer to false, so it never admits a stack that the
            // original check refused.
            callback.setReturnValue(false);
        }
    }
}
