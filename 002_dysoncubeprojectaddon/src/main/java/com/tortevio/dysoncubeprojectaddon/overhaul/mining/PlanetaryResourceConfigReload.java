/*
 * Registers a listener on the Mekanism mod event bus, when that mod is present, and clears the
 * planetary resource runtime caches whenever Mekanism's server `world.toml` config loads, reloads
 * or unloads. A weakly keyed set stops the listener from being added twice to the same bus.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/** Invalidates planetary resource caches when Mekanism's server world config changes. */
public final class PlanetaryResourceConfigReload {
    /**
     * Weak keys let a bus that is no longer used be dropped from the set.
     */
    private static final Set<IEventBus> REGISTERED_BUSES = Collections.newSetFromMap(new WeakHashMap<>());

    private PlanetaryResourceConfigReload() {
    }

    public static void registerOptionalListeners() {
        // Does nothing when Mekanism is not installed.
        ModList.get().getModContainerById("mekanism").ifPresent(PlanetaryResourceConfigReload::register);
    }

    private static synchronized void register(ModContainer container) {
        IEventBus bus = container.getEventBus();
        if (bus == null || REGISTERED_BUSES.contains(bus)) return;
        // Lowest priority runs this after the other listeners on the same event.
        bus.addListener(EventPriority.LOWEST, PlanetaryResourceConfigReload::onConfigChanged);
        REGISTERED_BUSES.add(bus);
    }

    private static void onConfigChanged(ModConfigEvent event) {
        // Other config events are ignored.
        if (!(event instanceof ModConfigEvent.Loading)
                && !(event instanceof ModConfigEvent.Reloading)
                && !(event instanceof ModConfigEvent.Unloading)) {
            return;
        }
        ModConfig config = event.getConfig();
        if (!config.getModId().equals("mekanism") || config.getType() != ModConfig.Type.SERVER) return;
        try {
            // Backslashes are turned into forward slashes before the path is normalized, so a name
            // such as `Mekanism\world.toml` matches too.
            Path relative = Path.of(config.getFileName().replace('\\', '/')).normalize();
            if (relative.equals(Path.of("Mekanism", "world.toml"))) {
                PlanetaryResource.invalidateRuntimeCaches();
            }
        } catch (InvalidPathException ignored) {
        }
    }
}
