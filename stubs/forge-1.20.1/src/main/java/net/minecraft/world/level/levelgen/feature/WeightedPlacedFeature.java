// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** One option of a random selector, tried with the given chance. */
public class WeightedPlacedFeature {
    public final Holder<PlacedFeature> f_191172_;
    public final float f_191173_;

    public WeightedPlacedFeature(Holder<PlacedFeature> feature, float chance) {
        this.f_191172_ = feature;
        this.f_191173_ = chance;
    }
}
