/*
 * Hooks two static methods of WatUt's RenderHelper at their heads, both keyed on whether the
 * screen in f_91080_ belongs to this addon: useDynamicGUISystem is forced to return false and
 * renderWithTooltipEnd is cancelled. For other screens, or with no screen open, both methods run
 * as written.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dyson GUI pages use {@code com.tortevio...} package names. While any of these screens is in
 * the foreground, WatUt's dynamic GUI system is reported as disabled and its
 * {@code renderWithTooltipEnd} step is skipped.
 */
@Pseudo
@Mixin(targets = "com.corosus.watut.client.screen.RenderHelper", remap = false)
public abstract class WatutScreenRenderWithTooltipMixin {

    /**
     * The return value is set only for addon screens; otherwise the method proceeds and computes
     * its own answer.
     */
    @Inject(method = "useDynamicGUISystem()Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dcpAddon$disableDynamicGuiForDysonScreen(CallbackInfoReturnable<Boolean> cir) {
        if (isDysonScreen(Minecraft.m_91087_().f_91080_)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Cancelling at the head skips the entire method body for addon screens, not just part of it.
     */
    @Inject(method = "renderWithTooltipEnd", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dcpAddon$skipWattutCaptureForDysonScreen(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (isDysonScreen(minecraft.f_91080_)) {
            ci.cancel();
        }
    }

    /**
     * A null screen yields false, so both hooks do nothing while no screen is open.
     */
    private static boolean isDysonScreen(Screen screen) {
        return screen != null
                && screen.getClass().getName().startsWith("com.tortevio.dysoncubeprojectaddon.");
    }
}
