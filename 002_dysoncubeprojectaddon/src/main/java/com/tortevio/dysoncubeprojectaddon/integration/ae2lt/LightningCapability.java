/*
 * Pushes lightning held by an active mining hub into neighboring block entities that expose the
 * optional mod's lightning capability, reaching that mod only through reflection. available gates
 * every push. push walks the six neighbors and, for each tier, lets the hub's inventory export
 * through a callback into Bridge.insert. The bridge lives in OptionalApi, so its lookup runs once
 * on first use; a failed lookup leaves it null, which keeps available false for the rest of the
 * run.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2lt;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightning;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;

/// Isolates Forge lightning capability field runtime lookups from servers without `ae2lt`.
public final class LightningCapability {
    private LightningCapability() {
    }

    /**
     * Order matters: OptionalApi.BRIDGE is touched, so its class is set up and resolve runs, only
     * after the ae2lt id is confirmed loaded.
     */
    public static boolean available() {
        var mods = ModList.get();
        return mods != null && mods.isLoaded("ae2lt") && OptionalApi.BRIDGE != null;
    }

    public static void push(CosmicMiningHubBlockEntity hub) {
        if (!available() || !hub.isActiveHub() || hub.m_58904_() == null) {
            return;
        }
        Level level = hub.m_58904_();
        Bridge bridge = OptionalApi.BRIDGE;
        for (Direction direction : Direction.values()) {
            BlockPos position = hub.m_58899_().m_121945_(direction);
            if (!level.m_46805_(position)) {
                continue;
            }
            BlockEntity neighbor = level.m_7702_(position);
            // Other hubs are skipped, so hubs never push lightning into each other.
            if (neighbor == null || neighbor instanceof CosmicMiningHubBlockEntity) {
                continue;
            }
            // The capability is requested on the m_122424_ side of the direction from hub to
            // neighbor; a neighbor without it gets nothing.
            Object receiver = neighbor.getCapability(bridge.capability(), direction.m_122424_()).orElse(null);
            if (receiver == null) {
                continue;
            }
            for (PlanetaryLightning.Tier tier : PlanetaryLightning.Tier.values()) {
                // Each tier is offered with a limit of Long.MAX_VALUE, and the callback passes
                // count and simulate straight to insert; a failure is logged for that tier alone,
                // so the other tiers and neighbors still run.
                try {
                    hub.lightningInventory().export(
                            tier, Long.MAX_VALUE,
                            (count, simulate) -> bridge.insert(receiver, tier, count, simulate));
                } catch (RuntimeException failure) {
                    LogUtils.getLogger().warn(
                            "Lightning output failed for {} at {}", tier.id(), position, failure);
                }
            }
        }
    }

    /// Forces the optional reflection bridge only after `ae2lt` has been positively detected.
    private static final class OptionalApi {
        static final Bridge BRIDGE = Bridge.resolve();
    }

    private record Bridge(
            Capability<?> capability, Method insertMethod,
            Map<PlanetaryLightning.Tier, Object> tiers) {
        /**
         * Each PlanetaryLightning.Tier is matched to a static field of the same name on the mod's
         * tier class, so any name missing there fails the whole lookup; linkage errors are caught
         * with reflective ones, and any failure is logged and returns null.
         */
        static Bridge resolve() {
            try {
                String api = "com.moakiee.ae2lt.api.";
                Class<?> capabilities = Class.forName(api + "AE2LTCapabilities");
                Class<?> handler = Class.forName(api + "lightning.ILightningEnergyHandler");
                Class<?> tierType = Class.forName(api + "lightning.LightningTier");
                var tiers = new EnumMap<PlanetaryLightning.Tier, Object>(PlanetaryLightning.Tier.class);
                for (PlanetaryLightning.Tier tier : PlanetaryLightning.Tier.values()) {
                    tiers.put(tier, tierType.getField(tier.name()).get(null));
                }
                return new Bridge(
                        (Capability<?>) capabilities.getField("LIGHTNING_ENERGY_BLOCK").get(null),
                        handler.getMethod("insert", tierType, long.class, boolean.class),
                        Map.copyOf(tiers));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                LogUtils.getLogger().warn("Cannot resolve Forge AE2 Lightning Tech capabilities", failure);
                return null;
            }
        }

        /**
         * Reflective call failures, including exceptions thrown by the receiver, come back as
         * IllegalStateException, which push's per-tier catch logs.
         */
        long insert(Object receiver, PlanetaryLightning.Tier tier, long amount, boolean simulate) {
            try {
                return (Long) insertMethod.invoke(receiver, tiers.get(tier), amount, simulate);
            } catch (IllegalAccessException | InvocationTargetException failure) {
                throw new IllegalStateException("AE2 Lightning Tech receiver failed", failure);
            }
        }
    }
}
