/*
 * Lets the crafting service pick a busy CPU for a new plan when its Dyson logic accepts that plan,
 * instead of skipping the CPU as busy.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.UnsuitableCpus;
import appeng.api.networking.security.IActionSource;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonMultiCraftingCpuLogic;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "appeng.me.service.CraftingService", remap = false)
public abstract class CraftingServiceSessionsMixin {
    
    /**
     * The extra parameters capture the arguments of findSuitableCraftingCPU itself, which is how
     * the plan reaches canJoin.
     */
    @Redirect(method = "findSuitableCraftingCPU", at = @At(value = "INVOKE",
            target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;isBusy()Z"))
    private boolean isUnavailable(CraftingCPUCluster cluster, ICraftingPlan plan,
            boolean prioritizePower, IActionSource actionSource,
            MutableObject<UnsuitableCpus> unsuitable) {
        // A cluster is unavailable only if it is busy and either lacks Dyson logic or
        // canJoin(plan) is false; idle clusters stay available.
        return cluster.isBusy() && (!(cluster.craftingLogic instanceof DysonMultiCraftingCpuLogic logic)
                || !logic.canJoin(plan));
    }
}
