// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Holder;

import java.util.List;

/** Structures placed together, each with a weight. */
public record StructureSet(List<StructureSelectionEntry> structures) {
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
    }
}
