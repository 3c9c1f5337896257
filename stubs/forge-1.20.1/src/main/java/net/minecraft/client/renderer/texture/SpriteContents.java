// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Objects;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

/** The pixels of one sprite, one image per mip level. */
public class SpriteContents {
    private final ResourceLocation f_243877_;
    private final NativeImage[] byMipLevel;

    public SpriteContents(ResourceLocation name, NativeImage[] byMipLevel) {
        this.f_243877_ = name;
        this.byMipLevel = byMipLevel;
    }

    /**
     * Uploads each mip level from its image in destinations to the bound texture at (x, y): there is no texture
     * here, so each level's image is only looked up (one missing level fails, as in the game).
     */
    private void upload(int x, int y, int sourceX, int sourceY, NativeImage[] destinations) {
        for (int level = 0; level < byMipLevel.length; level++) {
            Objects.requireNonNull(destinations[level], "mip level image");
        }
    }
}
