/*
 * Wraps submit on the target mod's manual-crafting reservation so that every submission runs
 * through DysonAelisReservationCompat.submission. The original method is passed in as a deferred
 * supplier, so the compat layer controls whether and when it runs.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.aelis;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAelisReservationCompat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Routes reservation submissions through the Dyson reservation compat layer. */
@Pseudo
@Mixin(
        targets = "com.appliedenhancements.runtime.ManualCraftingInventoryLock$Reservation",
        remap = false)
public abstract class ManualCraftingReservationSubmitMixin {
    @WrapMethod(method = "submit", remap = false, require = 1)
    private Object dcpAddon$finiteSubmission(
            Supplier<?> asyncWork, Operation<Object> original) {
        // asyncWork is passed on unchanged; only the call to the original is wrapped.
        return DysonAelisReservationCompat.submission(
                () -> original.call(asyncWork));
    }
}
