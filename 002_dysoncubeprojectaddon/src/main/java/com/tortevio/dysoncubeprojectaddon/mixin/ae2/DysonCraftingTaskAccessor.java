/*
 * Exposes the private long field value of AE2's ExecutingCraftingJob.TaskProgress as a
 * Mixin-generated getter and setter, both under the dcpAddon$ prefix.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "appeng.crafting.execution.ExecutingCraftingJob$TaskProgress", remap = false)
@Pseudo
public interface DysonCraftingTaskAccessor {
    @Accessor("value")
    long dcpAddon$getRemaining();

    @Accessor("value")
    void dcpAddon$setRemaining(long remaining);
}
