// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.biome;

/** A biome: here only what it generates. */
public class Biome {
    private final BiomeGenerationSettings generationSettings;

    public Biome(BiomeGenerationSettings generationSettings) {
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings m_47536_() {
        return generationSettings;
    }
}
