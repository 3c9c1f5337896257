package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * The built-in planet templates a cosmic mining hub can target. Custom planets name one of these
 * as their base type. Masses are in thousandths of an Earth mass, abundance in basis points of
 * 100000 (see PlanetDefinition); the figures follow 001's planet catalog, the planets it lacks
 * get masses of their kind.
 */
public enum PlanetType {
    LAVA_PLANET(Category.VOLCANIC, 400, 1_800, 3_000),
    OCEAN_PLANET(Category.OCEAN, 800, 3_000, 2_000),
    ICE_GIANT(Category.GAS_GIANT, 10_000, 50_000, 600),
    ICE_PLANET(Category.ICY, 200, 1_200, 1_500),
    DESERT_PLANET(Category.ROCKY, 300, 1_500, 1_800),
    SILICATE(Category.ROCKY, 500, 2_000, 2_500),
    CARBON(Category.ROCKY, 500, 2_000, 800),
    IRON_PLANET(Category.ROCKY, 300, 1_500, 4_000),
    SUPER_EARTH(Category.ROCKY, 2_000, 10_000, 1_000),
    SYMBIOTIC(Category.LIVING, 600, 1_600, 1_200),
    SUB_EARTH(Category.ROCKY, 100, 500, 1_500),
    COLD_JUPITER(Category.GAS_GIANT, 100_000, 1_000_000, 500),
    HOT_JUPITER(Category.GAS_GIANT, 100_000, 1_000_000, 500),
    SUPER_JUPITER(Category.GAS_GIANT, 1_000_000, 4_000_000, 300),
    HOT_NEPTUNE(Category.GAS_GIANT, 10_000, 30_000, 400),
    MINI_NEPTUNE(Category.GAS_GIANT, 2_000, 10_000, 600),
    BINARY_RING(Category.ROCKY, 500, 3_000, 300),
    ROGUE(Category.ROCKY, 100, 5_000, 200);

    /** The kind of world; gas giants also make lightning (PlanetaryLightning). */
    public enum Category { ROCKY, VOLCANIC, OCEAN, ICY, LIVING, GAS_GIANT }

    private final Category category;
    private final int minimumMilliEarthMass;
    private final int maximumMilliEarthMass;
    private final int abundanceBasisPoints;

    PlanetType(Category category, int minimumMilliEarthMass, int maximumMilliEarthMass, int abundanceBasisPoints) {
        this.category = category;
        this.minimumMilliEarthMass = minimumMilliEarthMass;
        this.maximumMilliEarthMass = maximumMilliEarthMass;
        this.abundanceBasisPoints = abundanceBasisPoints;
    }

    /** The lower-case name, used in config entries, translation keys and reports. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Category category() {
        return category;
    }

    public int minimumMilliEarthMass() {
        return minimumMilliEarthMass;
    }

    public int maximumMilliEarthMass() {
        return maximumMilliEarthMass;
    }

    public int abundanceBasisPoints() {
        return abundanceBasisPoints;
    }

    public ResourceLocation texture() {
        return new ResourceLocation("dysoncubeproject_addon", "textures/gui/planets/" + id() + ".png");
    }
}
