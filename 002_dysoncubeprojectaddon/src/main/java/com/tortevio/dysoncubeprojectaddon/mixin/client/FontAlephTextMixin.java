package com.tortevio.dysoncubeprojectaddon.mixin.client;

import com.tortevio.dysoncubeprojectaddon.client.render.AlephTextRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands every styled text the font draws to AlephTextRenderer, which draws text holding the ℵ₀ pair
 * (a Dyson CPU's name, say) itself with the shimmering symbol; other text, and the renderer's own
 * calls back into the font, are drawn as usual.
 */
@Mixin(Font.class)
public abstract class FontAlephTextMixin {
    @Inject(method = "m_272191_", at = @At("HEAD"), cancellable = true, remap = false)
    private void dcpAddon$drawAlephText(FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
            Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode, int backgroundColor, int light,
            CallbackInfoReturnable<Integer> cir) {
        Integer end = AlephTextRenderer.draw((Font) (Object) this, text, x, y, color, dropShadow, pose, buffers, mode,
                backgroundColor, light);
        if (end != null) cir.setReturnValue(end);
    }
}
