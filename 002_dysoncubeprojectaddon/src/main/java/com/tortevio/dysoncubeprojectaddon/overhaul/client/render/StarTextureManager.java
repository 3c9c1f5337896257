package com.tortevio.dysoncubeprojectaddon.overhaul.client.render;

import com.tortevio.dysoncubeprojectaddon.overhaul.StarDefinitionRegistry;
import com.tortevio.dysoncubeprojectaddon.overhaul.StarData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Picks the icon of a star: the texture a custom star names in the config, else the built-in one
 * for its type under textures/gui/stars/. Null when there is no star or its image cannot be
 * decoded, so screens leave the icon out. Decode results are cached like the planet textures.
 */
public final class StarTextureManager {
    private static final Map<ResourceLocation, Boolean> USABLE = new HashMap<>();

    private StarTextureManager() {}

    public static ResourceLocation getTexture(StarData star) {
        if (star == null || star.type().isEmpty()) return null;
        ResourceLocation custom = StarDefinitionRegistry.texture(star.type());
        ResourceLocation texture = custom != null ? custom : ResourceLocation.m_135820_(
                "dysoncubeproject_addon:textures/gui/stars/" + star.type().toLowerCase(Locale.ROOT) + ".png");
        return texture != null && usable(texture) ? texture : null;
    }

    /** A throw from the resource manager counts as unusable, the same as a failed decode. */
    private static boolean usable(ResourceLocation texture) {
        return USABLE.computeIfAbsent(texture, location -> {
            try {
                return TextureResourceValidator.canDecode(Minecraft.m_91087_().m_91098_(), location);
            } catch (RuntimeException unreadable) {
                return false;
            }
        });
    }
}
