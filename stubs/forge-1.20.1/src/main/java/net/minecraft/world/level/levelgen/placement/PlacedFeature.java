// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import java.util.List;
import java.util.stream.Stream;

/** A configured feature with its placement rules. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, List<PlacementModifier> f_191776_) {
    public Holder<ConfiguredFeature<?, ?>> feature() {
        return f_191775_;
    }

    /** The configured feature and every feature it may place in turn. */
    public Stream<ConfiguredFeature<?, ?>> m_191781_() {
        ConfiguredFeature<?, ?> configured = f_191775_.m_203334_();
        return Stream.concat(Stream.of(configured), configured.f_65378_().m_7817_());
    }
}
