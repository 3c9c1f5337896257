// Stand-in for WatUt (1.20.1): only the members this mod's mixins target.
package com.corosus.watut.client.screen;

import com.mojang.blaze3d.shaders.Uniform;

/** Blurs the background of a screen in two passes, each setting the blur shader's radius. */
public class ScreenParticleRenderer {
    public void innerBlitCustomShaderHorizontal(Uniform radius, float blurLevel) {
        radius.set(blurLevel);
    }

    public void innerBlitCustomShaderVertical(Uniform radius, float blurLevel) {
        radius.set(blurLevel);
    }
}
