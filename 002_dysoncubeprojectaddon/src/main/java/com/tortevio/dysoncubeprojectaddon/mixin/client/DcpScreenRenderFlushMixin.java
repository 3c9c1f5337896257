/*
 * Screen mixin injected at the tail of renderWithTooltip, so the added step runs after the screen
 * and its tooltip have been drawn; it is woven into every Screen but acts only for this addon's
 * own screens.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 当前屏幕属于本 addon 时，在 {@code renderWithTooltip} 结束处主动 flush GUI 缓冲，
 * 让排队的绘制在其他 mod 截取画面之前就已提交。
 */
@Mixin(value = Screen.class, priority = 2000)
public abstract class DcpScreenRenderFlushMixin {

    @Inject(method = "renderWithTooltip", at = @At("TAIL"))
    private void dcpAddon$flushBeforeExternalScreenCapture(GuiGraphics graphics, int mouseX, int mouseY,
                                                           float partialTick, CallbackInfo ci) {
        Screen current = Minecraft.m_91087_().f_91080_;
        // Screens are matched by class-name prefix, so any class in this addon's package or its
        // subpackages qualifies; a null current screen, or one from another mod, leaves rendering
        // untouched.
        if (current == null || !current.getClass().getName().startsWith("com.tortevio.dysoncubeprojectaddon.")) {
            return;
        }
        // m_280262_ is called on the same graphics object the screen has just drawn into.
        graphics.m_280262_();
    }
}
