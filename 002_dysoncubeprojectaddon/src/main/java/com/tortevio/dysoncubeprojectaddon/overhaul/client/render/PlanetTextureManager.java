package com.tortevio.dysoncubeprojectaddon.overhaul.client.render;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetDefinition;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetType;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves planet textures with a per-texture fallback chain.
 * <ol>
 *   <li>{@code definition.texture()} — per-planet override if it can be decoded.</li>
 *   <li>{@code baseType.texture()} — category default if it can be decoded.</li>
 *   <li>{@link PlanetType#SILICATE} — last-resort default.</li>
 * </ol>
 *
 * <p>Usability is checked by decoding the image via {@link TextureResourceValidator}.
 * Lookups are cached until {@link #clear()} is called.
 */
public final class PlanetTextureManager {
    /**
     * Decode results are kept until clear(), including false results, so a texture that failed
     * once is not checked again before then.
     */
    private static final Map<ResourceLocation, Boolean> EXISTS = new HashMap<>();

    private PlanetTextureManager() {
    }

    public static ResourceLocation resolve(PlanetDefinition definition) {
        if (definition == null) {
            return PlanetType.SILICATE.texture();
        }
        ResourceLocation configured = definition.texture();
        ResourceLocation template = definition.baseType().texture();
        ResourceLocation fallback = PlanetType.SILICATE.texture();
        // Both flags are worked out before choose runs, so the template is decoded, once and then
        // cached, even when the configured texture is usable.
        return choose(configured, template, fallback,
                configured != null && exists(configured), template != null && exists(template));
    }

    /**
     * A null location never wins, even if its flag is true. Example: configured fails to decode
     * and template decodes, so template is returned.
     */
    static ResourceLocation choose(ResourceLocation configured, ResourceLocation template,
                                   ResourceLocation fallback, boolean configuredExists, boolean templateExists) {
        if (configured != null && configuredExists) {
            return configured;
        }
        if (template != null && templateExists) {
            return template;
        }
        return fallback;
    }

    private static boolean exists(ResourceLocation location) {
        // A throw from the resource manager or the validator is cached as false, the same as a
        // failed decode.
        return EXISTS.computeIfAbsent(location, loc -> {
            try {
                return TextureResourceValidator.canDecode(Minecraft.getInstance().getResourceManager(), loc);
            } catch (RuntimeException ignored) {
                return false;
            }
        });
    }

    public static void clear() {
        EXISTS.clear();
    }
}
