/*
 * Gates every pattern the crafting grid would publish. addCraftingOption is cancelled at HEAD
 * whenever DysonPatternProviderTile.acceptsPublication refuses the medium and pattern pair, so
 * that pattern is not registered as an option.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.me.cache.CraftingGridCache;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternProviderTile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingGridCache.class, remap = false)
public abstract class DysonProviderPublicationMixin {

    @Inject(method = "addCraftingOption", at = @At("HEAD"), cancellable = true, require = 1)
    private void dysonAddon$filterPublication(
            ICraftingMedium medium,
            ICraftingPatternDetails pattern,
            CallbackInfo callback) {
        // Accepted pairs continue into AE2's normal registration.
        if (!DysonPatternProviderTile.acceptsPublication(medium, pattern)) {
            callback.cancel();
        }
    }
}
