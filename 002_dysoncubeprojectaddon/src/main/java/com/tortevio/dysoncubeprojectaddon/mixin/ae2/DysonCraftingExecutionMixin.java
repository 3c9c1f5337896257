/*
 * Changes how AE2's crafting CPU logic runs each tick. The co-processor count read in
 * tickCraftingLogic goes through DysonCraftingCapacity before AE2 uses it. executeCrafting is
 * wrapped so that the session logic can set the pattern budget and the workbench batch bridge gets
 * the first try. AE2's own execution runs only when the bridge dispatches nothing.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.networking.energy.IEnergyService;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCapacity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonMultiCraftingCpuLogic;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonWorkbenchParallelBridge;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(value = CraftingCpuLogic.class, remap = false)
public abstract class DysonCraftingExecutionMixin {
    @Shadow
    @Final
    private CraftingCPUCluster cluster;

    @ModifyExpressionValue(method = "tickCraftingLogic", at = @At(value = "INVOKE", target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;getCoProcessors()I"), remap = false, require = 1)
    private int dcpAddon$avoidAllowanceOverflow(int coProcessors) {
        return DysonCraftingCapacity.coProcessorsBeforeAllowanceIncrement(coProcessors);
    }

    @WrapMethod(method = "executeCrafting")
    private int dcpAddon$executeWorkbenchBatch(int maxPatterns, CraftingService service, IEnergyService energy, Level level, Operation<Integer> original) {
        DysonMultiCraftingCpuLogic sessions = this.cluster.craftingLogic instanceof DysonMultiCraftingCpuLogic multi ? multi : null;
        if (sessions != null) {
            // The session logic supplies the budget actually used; a result of zero or less skips
            // all dispatch for this call.
            maxPatterns = sessions.dispatchBudget(maxPatterns);
        }
        if (maxPatterns <= 0) {
            return 0;
        }
        int batches = DysonWorkbenchParallelBridge.execute((CraftingCpuLogic) (Object) this, this.cluster, maxPatterns, service, energy, level);
        // A bridge result of zero or less means no batch ran, so AE2's original executeCrafting
        // runs with the same, possibly adjusted, budget. For example, a budget of 8 and a bridge
        // result of 0 call the original with 8.
        int dispatched = batches > 0 ? batches : original.call(maxPatterns, service, energy, level);
        if (sessions != null) {
            // Records whichever count is returned, whether from the bridge or the fallback; the
            // early zero return is not recorded.
            sessions.recordDispatch(dispatched);
        }
        return dispatched;
    }
}
