/*
 * Routes AE2 crafting requests from players through the Dyson workbench planner and places the
 * resulting direct plans on CPUs that have session logic. beginCraftingCalculation returns a
 * finished direct plan when the requester has a player source on this grid and the planner
 * produces one; otherwise AE2 plans as usual. submitJob sends only direct plans through its own
 * checks: the plan's grid, the player source and the requester node must match, and then either
 * the chosen CPU or the best automatic candidate must accept the plan. findSuitableCraftingCPU is
 * also changed so that a busy CPU whose session logic can take the plan still counts as free.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonMultiCraftingCpuLogic;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonWorkbenchBatchExecutor;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonWorkbenchParallelBridge;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.NetworkWorkbenchCraftingPlan;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(value = CraftingService.class, remap = false)
public abstract class DysonCraftingServiceSessionsMixin {
    @Shadow
    @Final
    private IGrid grid;

    @WrapMethod(method = "beginCraftingCalculation")
    private Future<ICraftingPlan> dcpAddon$planMountedDysonInputs(Level level, ICraftingSimulationRequester requester, AEKey output, long amount, CalculationStrategy strategy, Operation<Future<ICraftingPlan>> original) {
        IActionSource source = dcpAddon$playerSource(requester, this.grid);
        if (source != null) {
            // Player requests from this grid are planned directly; everything else falls back to AE2.
            NetworkWorkbenchCraftingPlan direct = DysonWorkbenchBatchExecutor.calculateNormalPlan(level, this.grid, source, output, amount);
            // A null result from the planner sends the request on to AE2's own calculation.
            if (direct != null) {
                return CompletableFuture.completedFuture(direct);
            }
        }
        return original.call(level, requester, output, amount, strategy);
    }

    @WrapMethod(method = "submitJob")
    private ICraftingSubmitResult dcpAddon$submitMountedDysonInputs(ICraftingPlan plan, ICraftingRequester requester, ICraftingCPU selectedCpu, boolean prioritizePower, IActionSource source, Operation<ICraftingSubmitResult> original) {
        // Plans from AE2's own planner pass through untouched.
        if (!(plan instanceof NetworkWorkbenchCraftingPlan direct)) {
            return original.call(plan, requester, selectedCpu, prioritizePower, source);
        }
        // A direct plan that fails the grid, player or requester check reports an incomplete plan
        // instead of falling back to AE2.
        if (!dcpAddon$canSubmitMountedBatch(direct, requester, source)) {
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        // An explicitly chosen CPU is never swapped for another one; if it is not a cluster that
        // can host the batch, the result is NO_CPU_FOUND.
        if (selectedCpu != null) {
            return selectedCpu instanceof CraftingCPUCluster cluster
                    && dcpAddon$canHostBatch(cluster, direct)
                    ? cluster.submitJob(this.grid, direct, source, null)
                    : CraftingSubmitResult.NO_CPU_FOUND;
        }
        // Sorts by co-processor count from fewest to most; with prioritizePower the order is
        // reversed so that the most co-processors come first. Ties then go to the CPU with less
        // available storage.
        Comparator<CraftingCPUCluster> performance = Comparator.comparingInt(CraftingCPUCluster::getCoProcessors);
        if (prioritizePower) {
            performance = performance.reversed();
        }
        performance = performance.thenComparingLong(CraftingCPUCluster::getAvailableStorage);
        // Booleans sort false before true, so reversing puts CPUs preferred for this source first;
        // preference outranks performance.
        Comparator<CraftingCPUCluster> preference = Comparator.<CraftingCPUCluster, Boolean>comparing(cpu -> cpu.isPreferredFor(source)).reversed();
        // A candidate must be a cluster that can run direct batches, can be auto-selected for the
        // source, and has session logic that accepts the plan; the first one after sorting is
        // chosen. For example, two preferred CPUs with 2 and 5 co-processors under prioritizePower
        // give the one with 5.
        CraftingCPUCluster selected = this.grid.getCraftingService().getCpus().stream()
                .filter(CraftingCPUCluster.class::isInstance)
                .map(CraftingCPUCluster.class::cast)
                .filter(this::dcpAddon$canRunDirect)
                .filter(cpu -> cpu.canBeAutoSelectedFor(source))
                .filter(cpu -> ((DysonMultiCraftingCpuLogic) cpu.craftingLogic).canSubmit(direct))
                .sorted(preference.thenComparing(performance))
                .findFirst()
                .orElse(null);
        return selected == null ? CraftingSubmitResult.NO_CPU_FOUND : selected.submitJob(this.grid, direct, source, null);
    }

    private boolean dcpAddon$canSubmitMountedBatch(NetworkWorkbenchCraftingPlan plan, ICraftingRequester requester, IActionSource source) {
        // The plan must have been built for this exact grid and must come from a player source.
        if (plan == null || plan.grid() != this.grid || source == null || source.player().isEmpty()) {
            return false;
        }
        if (requester == null) {
            // A null requester is accepted; the player source has already been checked.
            return true;
        }
        // A requester without an actionable node is accepted; one with a node must be on this
        // grid.
        IGridNode node = requester.getActionableNode();
        return node == null || node.getGrid() == this.grid;
    }

    private static IActionSource dcpAddon$playerSource(ICraftingSimulationRequester requester, IGrid grid) {
        // Returns null for a null requester, a missing or non-player source, or a requester node
        // on another grid, and null sends the caller to AE2's planner.
        if (requester == null) {
            return null;
        }
        IActionSource source = requester.getActionSource();
        // Only player sources whose requester node (if any) belongs to this grid qualify.
        if (source == null || source.player().isEmpty()) {
            return null;
        }
        IGridNode node = requester.getGridNode();
        return node == null || node.getGrid() == grid ? source : null;
    }

    /**
     * Used only for automatic selection. Unlike canHostBatch, it also requires the parallel bridge
     * to report the CPU as enabled and the grid to have batch units.
     */
    private boolean dcpAddon$canRunDirect(CraftingCPUCluster cpu) {
        return cpu.getGrid() == this.grid
                && cpu.isActive()
                && !cpu.isDestroyed()
                && cpu.craftingLogic instanceof DysonMultiCraftingCpuLogic
                && DysonWorkbenchParallelBridge.enabled(cpu, true)
                && DysonWorkbenchBatchExecutor.hasBatchUnits(this.grid);
    }

    /**
     * Used for an explicitly selected CPU, so only the grid, the CPU's live state and the session
     * logic's acceptance of the plan are checked.
     */
    private boolean dcpAddon$canHostBatch(CraftingCPUCluster cpu, NetworkWorkbenchCraftingPlan plan) {
        return cpu.getGrid() == this.grid
                && cpu.isActive()
                && !cpu.isDestroyed()
                && cpu.craftingLogic instanceof DysonMultiCraftingCpuLogic sessions
                && sessions.canSubmit(plan);
    }

    @WrapOperation(
            method = "findSuitableCraftingCPU",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;isBusy()Z"
            ),
            require = 1
    )
    private boolean dcpAddon$canJoinBusyCpu(CraftingCPUCluster cpu, Operation<Boolean> original, @Local(argsOnly = true) ICraftingPlan plan) {
        // A busy CPU is not treated as busy when its session logic can still take this plan.
        return original.call(cpu) && !(cpu.craftingLogic instanceof DysonMultiCraftingCpuLogic sessions && sessions.canSubmit(plan));
    }
}
