/*
 * Detects whether meteorite structures can generate and lists the block ids they add.
 * hasMeteorites returns true at the first structure set entry with positive weight, at least one
 * biome and a structure whose runtime class name equals the meteorite class named in the code.
 * Because it compares names, that class need not be loadable. meteoriteBlockIds returns a base set
 * of crystal blocks, with more added when pureCrystal is false.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

final class NaturalStructureResources {
    private NaturalStructureResources() {
    }

    static boolean hasMeteorites(Iterable<StructureSet> structureSets) {
        for (StructureSet structureSet : structureSets) {
            for (StructureSet.StructureSelectionEntry entry : structureSet.structures()) {
                Structure structure = entry.structure().value();
                if (entry.weight() > 0
                        && structure.biomes().size() > 0
                        && structure.getClass().getName()
                        .equals("appeng.worldgen.meteorite.MeteoriteStructure")) {
                    return true;
                }
            }
        }
        return false;
    }

    static Set<ResourceLocation> meteoriteBlockIds(boolean pureCrystal) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        for (String path : new String[] {
                "sky_stone_block", "flawless_budding_quartz",
                "small_quartz_bud", "medium_quartz_bud", "large_quartz_bud"
        }) {
            result.add(new ResourceLocation("ae2", path));
        }
        // pureCrystal true gives the 5 base ids; false adds 4 more, for 9 in all.
        if (!pureCrystal) {
            for (String path : new String[] {
                    "quartz_block", "damaged_budding_quartz",
                    "chipped_budding_quartz", "flawed_budding_quartz"
            }) {
                result.add(new ResourceLocation("ae2", path));
            }
        }
        return Set.copyOf(result);
    }
}
