// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

/** The pixels of one sprite, one image per mip level; a mixin target only. */
public class SpriteContents {
    private final ResourceLocation f_243877_;
    private final NativeImage[] byMipLevel;

    public SpriteContents(ResourceLocation name, NativeImage[] byMipLevel) {
        this.f_243877_ = name;
        this.byMipLevel = byMipLevel;
    }

    /** Uploads each mip level to the bound texture at (x, y): there is no texture here, so nothing is drawn. */
    private void upload(int x, int y, int sourceX, int sourceY, NativeImage[] destinations) {
    }
}
