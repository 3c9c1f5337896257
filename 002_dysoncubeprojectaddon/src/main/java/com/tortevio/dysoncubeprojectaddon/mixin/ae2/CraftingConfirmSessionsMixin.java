/*
 * Changes the busy check that the craft confirmation menu uses, so a busy Dyson CPU still matches
 * when it can join the plan held in result.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonMultiCraftingCpuLogic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "appeng.menu.me.crafting.CraftConfirmMenu", remap = false)
public abstract class CraftingConfirmSessionsMixin {
    
    @Shadow private ICraftingPlan result;
    
    @Redirect(method = "cpuMatches", at = @At(value = "INVOKE",
            target = "Lappeng/api/networking/crafting/ICraftingCPU;isBusy()Z"))
    private boolean isUnavailable(ICraftingCPU cpu) {
        // A busy CPU stays unavailable unless it is a CraftingCPUCluster with Dyson logic whose
        // canJoin(result) is true; an idle CPU is always available.
        return cpu.isBusy() && (!(cpu instanceof CraftingCPUCluster cluster)
                || !(cluster.craftingLogic instanceof DysonMultiCraftingCpuLogic logic)
                || !logic.canJoin(result));
    }
}
