/*
 * Maps each lightning tier to a resource id in the ae2lt namespace, together with its translation
 * key. It also converts back from a resource id or from any enum constant with the same name.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Lightning resources identified by ae2lt resource ids. */
public enum PlanetaryLightningResource {
    HIGH_VOLTAGE("high_voltage_lightning"),
    EXTREME_HIGH_VOLTAGE("extreme_high_voltage_lightning");

    private final ResourceLocation id;

    PlanetaryLightningResource(String path) {
        this.id = new ResourceLocation("ae2lt", path);
    }

    public ResourceLocation id() {
        return id;
    }

    public String serializedName() {
        // Derived from the constant name, so HIGH_VOLTAGE gives high_voltage.
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable(descriptionId());
    }

    public String descriptionId() {
        // Uses the resource path rather than the constant name, as in the key ending in
        // high_voltage_lightning.
        return "gui.dysoncubeproject.cosmic_mining.lightning." + id.getPath();
    }

    public static PlanetaryLightningResource fromId(ResourceLocation id) {
        // Returns null for an id that is not listed here.
        for (PlanetaryLightningResource resource : values()) {
            if (resource.id.equals(id)) return resource;
        }
        return null;
    }

    /**
     * Accepts an API tier enum without compile-time API coupling and matches it by constant name.
     */
    public static PlanetaryLightningResource fromApiTier(Object tier) {
        // Anything that is not an enum, null included, gives null, and matching uses the exact
        // constant name.
        if (!(tier instanceof Enum<?> enumTier)) return null;
        for (PlanetaryLightningResource resource : values()) {
            if (resource.name().equals(enumTier.name())) return resource;
        }
        return null;
    }
}
