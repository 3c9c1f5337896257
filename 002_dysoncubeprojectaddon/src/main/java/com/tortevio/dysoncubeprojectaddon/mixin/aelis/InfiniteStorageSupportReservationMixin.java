/*
 * Wraps the target mod's static physicalAvailable lookup so that the original storage query runs
 * inside DysonAelisReservationCompat.availability. @Pseudo lets the mixin load without the target
 * class being present, and require = 1 makes a missed injection an error when the class is
 * present.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.aelis;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAelisReservationCompat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Routes physical availability lookups through the Dyson reservation compat layer. */
@Pseudo
@Mixin(
        targets = "com.appliedenhancements.storage.InfiniteStorageSupport",
        remap = false)
public abstract class InfiniteStorageSupportReservationMixin {
    @WrapMethod(method = "physicalAvailable", remap = false, require = 1)
    private static long dcpAddon$finiteAvailability(
            MEStorage storage, AEKey what, IActionSource src, Operation<Long> original) {
        // The original call is deferred in a supplier with the same arguments, so the compat layer
        // decides whether and when the real lookup runs.
        return DysonAelisReservationCompat.availability(
                () -> original.call(storage, what, src));
    }
}
