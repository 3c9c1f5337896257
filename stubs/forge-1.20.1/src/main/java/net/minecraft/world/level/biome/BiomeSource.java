// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

import java.util.Set;

/** The biomes a generator may place. */
public class BiomeSource {
    private final Set<Holder<Biome>> possibleBiomes;

    public BiomeSource(Set<Holder<Biome>> possibleBiomes) {
        this.possibleBiomes = Set.copyOf(possibleBiomes);
    }

    public Set<Holder<Biome>> m_207840_() {
        return possibleBiomes;
    }
}
