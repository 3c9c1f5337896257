/*
 * Guards the head of SpriteContents.upload: it reads the sprite's name and its per-mip-level
 * images and cancels the upload only for one family of sprites when too few destination images are
 * given, while every other sprite, and any call with null arrays, goes through untouched.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips uploads of Railways's phantom track sprites when the upload is handed fewer destination
 * images than the sprite has mip levels.
 */
@Mixin(SpriteContents.class)
public abstract class SpriteContentsUploadMixin {
    /**
     * Shadowed sprite name; the alias lets Mixin also match the field under f_243877_.
     */
    @Shadow(aliases = "f_243877_")
    @Final
    private ResourceLocation name;

    /**
     * Accessor for byMipLevel, one image per mip level of this sprite, whose length is the count
     * the destinations must reach.
     */
    @Accessor("byMipLevel")
    public abstract NativeImage[] dcpAddon$getMipImages();

    @Inject(method = "upload", at = @At("HEAD"), cancellable = true)
    private void dcpAddon$skipMismatchedPhantomUpload(int x, int y, int sourceX, int sourceY,
            NativeImage[] destinations, CallbackInfo ci) {
        ResourceLocation spriteName = this.name;
        // Namespace must be railways and the path must start with block/track/phantom/; for
        // example railways:block/track/phantom/x is checked, while minecraft:block/stone returns
        // at once.
        if (!spriteName.m_135827_().equals("railways")
                || !spriteName.m_135815_().startsWith("block/track/phantom/")) {
            return;
        }
        // Null arrays are not judged here and fall through to the original upload.
        if (destinations == null) {
            return;
        }
        NativeImage[] mipImages = this.dcpAddon$getMipImages();
        if (mipImages == null) {
            return;
        }
        // Example: five mip images but four destinations cancels the upload; five or more
        // destinations let it run.
        if (destinations.length < mipImages.length) {
            ci.cancel();
        }
    }
}
