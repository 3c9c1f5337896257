// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import java.util.stream.Stream;

/** Places one of its features, picked at random. */
public class SimpleRandomFeatureConfiguration implements FeatureConfiguration {
    public final HolderSet<PlacedFeature> f_68090_;

    public SimpleRandomFeatureConfiguration(HolderSet<PlacedFeature> features) {
        this.f_68090_ = features;
    }

    @Override
    public Stream<ConfiguredFeature<?, ?>> m_7817_() {
        return f_68090_.m_203614_().map(Holder::m_203334_).flatMap(PlacedFeature::m_191781_);
    }
}
