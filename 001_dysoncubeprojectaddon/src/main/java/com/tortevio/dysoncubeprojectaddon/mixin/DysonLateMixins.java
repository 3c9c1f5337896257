/*
 * Late mixin loader that points GTNH Mixins at the AE2 mixin config and chooses which of its
 * mixins to apply.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;
import com.gtnewhorizon.gtnhmixins.LateMixin;

import cpw.mods.fml.relauncher.FMLLaunchHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@LateMixin
public final class DysonLateMixins implements ILateMixinLoader {

    @Override
    public String getMixinConfig() {
        return "mixins.dysoncubeproject_addon.ae2.json";
    }

    @Override
    public List<String> getMixins(Set<String> loadedMods) {
        // Without appliedenergistics2 no mixin is applied, since every listed class targets AE2
        // types.
        if (!loadedMods.contains("appliedenergistics2")) {
            return Collections.emptyList();
        }
        List<String> mixins = new ArrayList<>(Arrays.asList(
                "NativeIOPortMixin",
                "DysonProviderInventoryMixin",
                "DysonProviderPublicationMixin",
                "DysonCraftingCalculatorMixin",
                "DysonCraftingClusterMixin",
                "DysonCraftingCacheMixin",
                "DysonCraftingTileMixin",
                "DysonPatternEncodingMenuMixin"));
        // The GUI mixin is added only on the client, since it constructs the client GUI class; the
        // container mixin is listed for both sides.
        if (FMLLaunchHandler.side().isClient()) {
            mixins.add("ClientDysonPatternEncodingMixin");
        }
        return mixins;
    }
}
