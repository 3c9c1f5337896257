// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

/** An ore vein: the block states it places and its size. */
public class OreConfiguration implements FeatureConfiguration {
    public final List<TargetBlockState> f_161005_;
    public final int f_67839_;

    public OreConfiguration(List<TargetBlockState> targetStates, int size) {
        this.f_161005_ = List.copyOf(targetStates);
        this.f_67839_ = size;
    }

    public static class TargetBlockState {
        public final BlockState f_161033_;

        TargetBlockState(BlockState state) {
            this.f_161033_ = state;
        }
    }
}
