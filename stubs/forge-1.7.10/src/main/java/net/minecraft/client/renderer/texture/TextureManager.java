// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

/** Binds textures; binds nothing. */
public class TextureManager {
    /** bindTexture */
    public void func_110577_a(ResourceLocation texture) {}
}
