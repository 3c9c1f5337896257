/*
 * Describes one planet, either copied from a built-in `PlanetType` or configured, and validates
 * its fields and mass range on construction. It rolls a mass in kilograms and builds its display
 * and category text.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Planet record for built-in and custom planet definitions. */
public record PlanetDefinition(String id, String displayName, PlanetType baseType, PlanetType.Category category,
        int minMilliEarthMass, int maxMilliEarthMass, int abundanceBasisPoints, ResourceLocation texture) {
    public PlanetDefinition {
        if (id == null || id.isBlank() || displayName == null || displayName.isBlank() || baseType == null || category == null || texture == null) {
            throw new IllegalArgumentException("planet definition contains a blank field");
        }
        // The mass range is inclusive and must start at 1, and abundance must lie between 0 and
        // 100000.
        if (minMilliEarthMass < 1 || maxMilliEarthMass < minMilliEarthMass || abundanceBasisPoints < 0 || abundanceBasisPoints > 100_000) {
            throw new IllegalArgumentException("planet definition contains an invalid range");
        }
    }

    public static PlanetDefinition builtIn(PlanetType planet) {
        return new PlanetDefinition(planet.id(), planet.id(), planet, planet.category(),
                planet.minimumMilliEarthMass(), planet.maximumMilliEarthMass(), planet.abundanceBasisPoints(), planet.texture());
    }

    public BigDecimal rollMassKg(Random random) {
        // The roll is uniform over the whole integer range, so a range of 1000 to 1000 always
        // gives 1000.
        int range = maxMilliEarthMass - minMilliEarthMass + 1;
        int milliEarthMass = minMilliEarthMass + random.nextInt(range);
        // Multiplies the constant by the rolled value, then moves the decimal point three places
        // left, so a roll of 1000 returns the constant itself.
        return new BigDecimal("5.9722E24").multiply(BigDecimal.valueOf(milliEarthMass))
                .movePointLeft(3).stripTrailingZeros();
    }

    public Component displayNameComponent() {
        // A translated name is used only for an unchanged built-in entry, where the id matches the
        // base type and the name equals the id; any other entry shows its literal name.
        return id.equals(baseType.id()) && displayName.equals(id)
                ? Component.translatable("gui.dysoncubeproject.planet." + id)
                : Component.literal(displayName);
    }

    public Component categoryComponent() {
        return Component.translatable("gui.dysoncubeproject.planet_category." + category.name().toLowerCase(Locale.ROOT));
    }
}
