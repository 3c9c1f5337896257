/*
 * Lets an AE2 crafting CPU push pending pattern tasks to Dyson workbench patterns several at a
 * time. enabled checks the config switch, the CPU state, and whether any CPU block is a symbolic
 * parallel unit, or a crafting unit when parallel is not required. For each batch, execute reaches
 * into the job through mixin accessors: it extracts inputs, checks power, pushes the pattern,
 * draws the power, and records expected outputs as waited-for. It returns the number of patterns
 * pushed, at most maxPatterns, and stops after the first task that pushed any.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.tortevio.dysoncubeprojectaddon.mixin.ae2.DysonCraftingJobAccessor;
import com.tortevio.dysoncubeprojectaddon.mixin.ae2.DysonCraftingLogicAccessor;
import com.tortevio.dysoncubeprojectaddon.mixin.ae2.DysonCraftingTaskAccessor;

import java.util.ArrayList;

import net.minecraft.world.level.Level;

public final class DysonWorkbenchParallelBridge {
    private DysonWorkbenchParallelBridge() {
    }

    public static boolean enabled(CraftingCPUCluster cpu, boolean requireParallel) {
        try {
            // An IllegalStateException while reading the config is ignored, and the check goes on
            // as if the network were enabled.
            if (!DCPConfig.AE_NETWORK_ENABLED.get()) return false;
        } catch (IllegalStateException ignored) {
        }
        if (cpu.isDestroyed() || !cpu.isActive() || cpu.getGrid() == null) return false;
        var blocks = cpu.getBlockEntities();
        while (blocks.hasNext()) {
            var state = blocks.next().getBlockState();
            // With requireParallel true, only parallel units count. With false, a plain symbolic
            // crafting unit also counts.
            if (DysonCraftingUnitBlock.isSymbolicParallelUnit(state)
                    || !requireParallel && DysonCraftingUnitBlock.isSymbolicCraftingUnit(state)) {
                return true;
            }
        }
        return false;
    }

    public static int execute(CraftingCpuLogic logic, CraftingCPUCluster cpu, int maxPatterns,
            CraftingService service, IEnergyService energy, Level level) {
        if (maxPatterns <= 0 || !enabled(cpu, true)
                || !(logic instanceof DysonCraftingLogicAccessor access)) return 0;
        var rawJob = access.dcpAddon$getJob();
        if (!(rawJob instanceof DysonCraftingJobAccessor job) || logic.isJobSuspended()) return 0;
        int batches = 0;
        var inventory = logic.getInventory();
        // The entry set is copied because a finished task is removed from the job's map inside
        // this loop.
        for (var task : new ArrayList<>(job.dcpAddon$getTasks().entrySet())) {
            // Tasks already done, or whose pattern DysonWorkbenchPatterns cannot describe, are
            // skipped.
            if (!(task.getValue() instanceof DysonCraftingTaskAccessor progress)
                    || progress.dcpAddon$getRemaining() <= 0
                    || DysonWorkbenchPatterns.describe(task.getKey(), level) == null) continue;
            while (batches < maxPatterns && progress.dcpAddon$getRemaining() > 0) {
                var expectedOutputs = new KeyCounter();
                var expectedContainerItems = new KeyCounter();
                var craftingContainer = CraftingCpuHelper.extractPatternInputs(
                        task.getKey(), inventory, level, expectedOutputs, expectedContainerItems);
                // null means the CPU inventory cannot supply one set of inputs, so this task stops
                // here.
                if (craftingContainer == null) break;
                double patternPower = CraftingCpuHelper.calculatePatternPower(craftingContainer);
                // Power is only simulated here, with a 0.01 tolerance. A NaN or infinite cost, or
                // too little stored power, puts the extracted inputs back before giving up.
                if (!Double.isFinite(patternPower)
                        || energy.extractAEPower(patternPower, Actionable.SIMULATE, PowerMultiplier.CONFIG)
                                < patternPower - 0.01) {
                    CraftingCpuHelper.reinjectPatternInputs(inventory, craftingContainer);
                    break;
                }
                // A failed push also puts the inputs back, and no power has been drawn at that
                // point.
                if (!DysonWorkbenchPatterns.pushPattern(
                        cpu.getGrid(), service, level, task.getKey(), craftingContainer)) {
                    CraftingCpuHelper.reinjectPatternInputs(inventory, craftingContainer);
                    break;
                }
                // Power is drawn only after a successful push. Every expected output and container
                // item is then added to waitingFor.
                energy.extractAEPower(patternPower, Actionable.MODULATE, PowerMultiplier.CONFIG);
                for (var expectedOutput : expectedOutputs) {
                    job.dcpAddon$getWaitingFor().insert(
                            expectedOutput.getKey(), expectedOutput.getLongValue(), Actionable.MODULATE);
                }
                for (var expectedContainer : expectedContainerItems) {
                    job.dcpAddon$getWaitingFor().insert(
                            expectedContainer.getKey(), expectedContainer.getLongValue(), Actionable.MODULATE);
                }
                // With remaining 3 and maxPatterns 2, two pushes leave remaining 1 and the call
                // returns 2. When remaining reaches 0, the task is removed from the job.
                progress.dcpAddon$setRemaining(progress.dcpAddon$getRemaining() - 1);
                if (progress.dcpAddon$getRemaining() == 0) job.dcpAddon$getTasks().remove(task.getKey());
                cpu.markDirty();
                batches++;
                // Stops if the CPU's job object changed during this batch.
                if (access.dcpAddon$getJob() != rawJob) break;
            }
            // Once any batch has been pushed, no further task is served in this call.
            if (batches > 0) break;
        }
        return batches;
    }
}
