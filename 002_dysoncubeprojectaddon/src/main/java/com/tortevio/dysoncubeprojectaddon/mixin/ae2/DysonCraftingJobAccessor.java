/*
 * Reads two private fields of an executing AE2 crafting job through mixin accessors: the map of
 * tasks keyed by pattern and the inventory that the job is waiting for.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ListCraftingInventory;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(value = ExecutingCraftingJob.class, remap = false)
public interface DysonCraftingJobAccessor {
    @Accessor("tasks")
    Map<IPatternDetails, Object> dcpAddon$getTasks();

    @Accessor("waitingFor")
    ListCraftingInventory dcpAddon$getWaitingFor();
}
