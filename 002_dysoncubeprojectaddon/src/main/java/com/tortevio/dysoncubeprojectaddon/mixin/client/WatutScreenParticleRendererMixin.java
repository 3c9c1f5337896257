/*
 * Redirects the Uniform.set(float) calls inside WatUt's horizontal and vertical custom-shader blit
 * methods, so both passes apply the same current-screen check and forward 0 while one of this
 * addon's screens is open, or the original value otherwise.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.client;

import com.mojang.blaze3d.shaders.Uniform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 当前屏幕属于本 addon 时，把 WatUt 在 {@code innerBlitCustomShaderHorizontal/Vertical}
 * 里写入 shader uniform 的模糊值改为 0。
 *
 * 用 {@code @Pseudo + remap=false}，WatUt 不存在时 target 找不到会被静默跳过。
 */
@Pseudo
@Mixin(targets = "com.corosus.watut.client.screen.ScreenParticleRenderer", remap = false)
public abstract class WatutScreenParticleRendererMixin {

    /**
     * Every Uniform.set(F)V call inside innerBlitCustomShaderHorizontal is routed here, not only
     * one; whatever float WatUt passes becomes 0 while an addon screen is current.
     */
    @Redirect(method = "innerBlitCustomShaderHorizontal",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/shaders/Uniform;set(F)V",
                    remap = false),
            remap = false)
    private void dcpAddon$disableDysonGuiBlurHorizontal(Uniform uniform, float blurLevel) {
        uniform.m_5985_(isDysonCubeProjectScreen() ? 0.0F : blurLevel);
    }

    /**
     * Kept identical to the horizontal redirect so that both passes receive the same value for the
     * same screen.
     */
    @Redirect(method = "innerBlitCustomShaderVertical",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/shaders/Uniform;set(F)V",
                    remap = false),
            remap = false)
    private void dcpAddon$disableDysonGuiBlurVertical(Uniform uniform, float blurLevel) {
        uniform.m_5985_(isDysonCubeProjectScreen() ? 0.0F : blurLevel);
    }

    /**
     * Same class-name prefix test as the other addon mixins; it is re-evaluated on each call, so
     * switching screens takes effect on the next blit.
     */
    private static boolean isDysonCubeProjectScreen() {
        Screen current = Minecraft.m_91087_().f_91080_;
        return current != null
                && current.getClass().getName().startsWith("com.tortevio.dysoncubeprojectaddon.");
    }
}
