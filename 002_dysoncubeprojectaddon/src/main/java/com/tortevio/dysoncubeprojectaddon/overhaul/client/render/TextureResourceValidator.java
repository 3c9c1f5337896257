/*
 * Tests whether a texture resource really decodes to an image with non-zero width and height, not
 * just whether it exists. A null manager or location, a missing resource, an I/O error or an
 * unchecked exception while decoding all give false. Both the stream and the native image are
 * closed by try-with-resources.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class TextureResourceValidator {
    private TextureResourceValidator() {
    }

    static boolean canDecode(ResourceManager manager, ResourceLocation location) {
        if (manager == null || location == null) {
            return false;
        }
        Optional<Resource> resource = manager.getResource(location);
        if (resource.isEmpty()) {
            return false;
        }
        try (InputStream input = resource.get().open();
             NativeImage image = NativeImage.read(input)) {
            return image.getWidth() > 0 && image.getHeight() > 0;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }
}
