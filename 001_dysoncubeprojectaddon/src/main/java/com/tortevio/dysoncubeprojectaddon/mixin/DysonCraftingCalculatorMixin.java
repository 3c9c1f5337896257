/*
 * Lets AE2's crafting-CPU structure check accept blocks that DysonCraftingCapacity counts as valid
 * Dyson storage. It also marks such clusters for capped storage before their tiles are attached.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.api.util.WorldCoord;
import appeng.me.cluster.IAECluster;
import appeng.me.cluster.implementations.CraftingCPUCalculator;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCapacity;

import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CraftingCPUCalculator.class, remap = false)
public abstract class DysonCraftingCalculatorMixin {

    @Inject(method = "verifyInternalStructure", at = @At("RETURN"), cancellable = true, require = 1)
    private void dysonAddon$allowCappedStorage(
            World world,
            WorldCoord min,
            WorldCoord max,
            CallbackInfoReturnable<Boolean> callback) {
        // Only overrides a failed native check. A structure AE2 already accepts keeps true whether
        // or not it holds Dyson storage.
        if (!callback.getReturnValue()
                && DysonCraftingCapacity.hasValidDysonStorage(world, min, max)) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "updateTiles", at = @At("HEAD"), require = 1)
    private void dysonAddon$prepareCappedStorage(
            IAECluster cluster,
            World world,
            WorldCoord min,
            WorldCoord max,
            CallbackInfo callback) {
        // Runs at HEAD of updateTiles, so the capped flag and Long.MAX_VALUE capacity exist before
        // the cluster mixin's addTile redirect sees any tile. The cast relies on the cluster
        // carrying the mixed-in Cluster interface.
        if (DysonCraftingCapacity.hasValidDysonStorage(world, min, max)) {
            ((DysonCraftingCapacity.Cluster) cluster).dysonAddon$setStorageCapacity();
        }
    }
}
