// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomBooleanFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

/** A kind of world generation feature (ore vein, random selector...). */
public class Feature<FC extends FeatureConfiguration> {
    public static final Feature<OreConfiguration> f_65731_ = new Feature<>("ore");
    public static final Feature<RandomFeatureConfiguration> f_65754_ = new Feature<>("random_selector");
    public static final Feature<SimpleRandomFeatureConfiguration> f_65755_ = new Feature<>("simple_random_selector");
    public static final Feature<RandomBooleanFeatureConfiguration> f_65756_ = new Feature<>("random_boolean_selector");

    private final String name;

    public Feature(String name) {
        this.name = name;
    }

    /**
     * This gives the name passed in, while vanilla features hold no name and print as a plain
     * object.
     */
    @Override
    public String toString() {
        return name;
    }
}
