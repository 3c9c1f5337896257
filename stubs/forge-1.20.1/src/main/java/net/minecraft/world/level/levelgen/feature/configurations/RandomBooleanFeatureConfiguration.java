// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import java.util.stream.Stream;

/** Places one of two features, by a coin flip. */
public class RandomBooleanFeatureConfiguration implements FeatureConfiguration {
    public final Holder<PlacedFeature> f_67868_;
    public final Holder<PlacedFeature> f_67869_;

    public RandomBooleanFeatureConfiguration(Holder<PlacedFeature> featureTrue, Holder<PlacedFeature> featureFalse) {
        this.f_67868_ = featureTrue;
        this.f_67869_ = featureFalse;
    }

    @Override
    public Stream<ConfiguredFeature<?, ?>> m_7817_() {
        return Stream.concat(f_67868_.m_203334_().m_191781_(), f_67869_.m_203334_().m_191781_());
    }
}
