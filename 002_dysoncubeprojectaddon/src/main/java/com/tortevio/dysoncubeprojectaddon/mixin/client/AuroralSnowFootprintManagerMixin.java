/*
 * Mixin into the Auroral SnowFootprintManager that cancels its static onClientTick at the head
 * whenever m_91265_ returns a LoadingOverlay; @Pseudo with remap=false lets the target be named by
 * string without remapping.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.breakinblocks.auroral.client.footprint.SnowFootprintManager", remap = false)
public abstract class AuroralSnowFootprintManagerMixin {
    @Inject(method = "onClientTick", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dcpAddon$deferUntilClientConfigIsReady(CallbackInfo ci) {
        var minecraft = Minecraft.m_91087_();
        // The check runs on every tick and keeps no state, so footprint ticking resumes as soon as
        // the overlay is gone.
        if (minecraft.m_91265_() instanceof LoadingOverlay) {
            ci.cancel();
        }
    }
}
