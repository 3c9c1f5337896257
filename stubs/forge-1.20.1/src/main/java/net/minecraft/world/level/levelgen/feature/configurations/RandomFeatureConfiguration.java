// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.WeightedPlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import java.util.List;
import java.util.stream.Stream;

/** Options tried in order by chance, with a default. */
public class RandomFeatureConfiguration implements FeatureConfiguration {
    public final List<WeightedPlacedFeature> f_67882_;
    public final Holder<PlacedFeature> f_67883_;

    public RandomFeatureConfiguration(List<WeightedPlacedFeature> features, Holder<PlacedFeature> defaultFeature) {
        this.f_67882_ = List.copyOf(features);
        this.f_67883_ = defaultFeature;
    }

    @Override
    public Stream<ConfiguredFeature<?, ?>> m_7817_() {
        return Stream.concat(f_67882_.stream().map(option -> option.f_191172_.m_203334_()), Stream.of(f_67883_.m_203334_()))
                .flatMap(PlacedFeature::m_191781_);
    }
}
