// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import java.util.stream.Stream;

/** The settings of a feature; selector settings list the features they may place. */
public interface FeatureConfiguration {
    default Stream<ConfiguredFeature<?, ?>> m_7817_() {
        return Stream.empty();
    }
}
