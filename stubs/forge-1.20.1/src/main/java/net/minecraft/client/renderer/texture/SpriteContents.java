// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.renderer.texture;

/** The pixels of one sprite; a mixin target only. */
public class SpriteContents {
}
