/*
 * Cancels the static renderTick of the Railways PhantomSpriteManager at its head whenever m_91265_
 * returns a LoadingOverlay, so that work waits until resource reloading ends; @Pseudo with
 * remap=false lets the target be named by string.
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
@Mixin(targets = "com.railwayteam.railways.content.custom_tracks.phantom.PhantomSpriteManager", remap = false)
public abstract class RailwaysPhantomSpriteManagerMixin {
    @Inject(method = "renderTick", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dcpAddon$deferDuringResourceReload(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Re-checked on every call with no stored state, so normal ticking resumes once the
        // overlay is replaced.
        if (minecraft.m_91265_() instanceof LoadingOverlay) {
            ci.cancel();
        }
    }
}
