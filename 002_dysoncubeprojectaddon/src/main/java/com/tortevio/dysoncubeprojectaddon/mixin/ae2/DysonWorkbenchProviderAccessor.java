/*
 * Opens up internals of AE2's PatternProviderLogic: the owning host and managed grid node fields,
 * plus invokers for the private getActiveSides and onPushPatternSuccess methods. Addon code can
 * then read these fields and call these methods from outside the class.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;

import java.util.Set;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = PatternProviderLogic.class, remap = false)
@Pseudo
public interface DysonWorkbenchProviderAccessor {
    @Accessor("host")
    PatternProviderLogicHost dcpAddon$getHost();

    @Accessor("mainNode")
    IManagedGridNode dcpAddon$getNode();

    @Invoker("getActiveSides")
    Set<Direction> dcpAddon$getActiveSides();

    @Invoker("onPushPatternSuccess")
    void dcpAddon$onPushPatternSuccess(IPatternDetails details);
}
