/*
 * Decides whether a placed feature may be scanned by previewing each Mekanism generation-switch
 * modifier on it; placements without such a modifier always pass.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

final class NaturalResourcePlacement {
    private static final String MEKANISM_GENERATION_SWITCH =
            "mekanism.common.world.DisableableFeaturePlacement";

    private NaturalResourcePlacement() {
    }

    static boolean allowsScan(PlacedFeature placement) {
        for (var modifier : placement.f_191776_()) {
            if (!modifier.getClass().getName().equals(MEKANISM_GENERATION_SWITCH)) continue;
            // Previews the switch with a null context, a random source seeded with 0 and a
            // constant position; an empty position stream means the switch is off, so the
            // placement is rejected.
            try (var preview = modifier.m_213676_(null, RandomSource.m_216335_(0L), BlockPos.f_121853_)) {
                if (preview.findAny().isEmpty()) return false;
            } catch (RuntimeException | LinkageError failure) {
                // Never scan the feature when Mekanism's generation switch cannot be evaluated.
                LogUtils.getLogger().debug(
                        "Skipping natural resource placement with an unreadable Mekanism switch", failure);
                return false;
            }
        }
        return true;
    }
}
