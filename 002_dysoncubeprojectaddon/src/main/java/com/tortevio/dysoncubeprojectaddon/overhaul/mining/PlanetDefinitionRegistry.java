/*
 * Builds a lazily loaded, unmodifiable map of planets keyed by id, starting with every built-in
 * type and then adding the custom entries parsed from config. Lookups trigger a load whenever the
 * map is empty, and `invalidate` empties it so that the next access reparses the current config.
 * Invalid or duplicate custom entries are logged and skipped rather than failing the load.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/** Immutable planet pool built from built-in and valid custom definitions. */
public final class PlanetDefinitionRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * An empty map means nothing is loaded yet, and the volatile write makes a rebuilt map visible
     * to every thread.
     */
    private static volatile Map<String, PlanetDefinition> definitions = Map.of();

    private PlanetDefinitionRegistry() {
    }

    public static List<PlanetDefinition> all() {
        ensureLoaded();
        return List.copyOf(definitions.values());
    }

    public static PlanetDefinition byId(String id) {
        ensureLoaded();
        PlanetDefinition definition = id == null ? null : definitions.get(id);
        // An unknown or null id falls back to the SILICATE built-in entry.
        return definition != null ? definition : definitions.get(PlanetType.SILICATE.id());
    }

    public static PlanetDefinition random(Random random) {
        List<PlanetDefinition> loaded = all();
        // Every entry, built-in or custom, has an equal chance of being picked.
        return loaded.get(random.nextInt(loaded.size()));
    }

    public static void invalidate() {
        definitions = Map.of();
    }

    public static PlanetDefinition parse(String encoded) {
        if (encoded == null) throw new IllegalArgumentException("planet entry is null");
        // The field order is id, display name, category, base type, min, max, abundance and
        // texture; the -1 limit keeps trailing empty fields so the count of 8 is exact.
        String[] parts = encoded.split("\\|", -1);
        if (parts.length != 8) throw new IllegalArgumentException("planet entry needs 8 fields");
        ResourceLocation texture = ResourceLocation.tryParse(parts[7]);
        // The texture must name its namespace with an explicit colon.
        if (texture == null || !parts[7].contains(":")) throw new IllegalArgumentException("invalid planet texture id");
        // The category is matched case-insensitively, and a malformed number throws
        // NumberFormatException.
        return new PlanetDefinition(parts[0], parts[1], parseBaseType(parts[3]),
                PlanetType.Category.valueOf(parts[2].toUpperCase(Locale.ROOT)),
                Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), texture);
    }

    private static PlanetType parseBaseType(String id) {
        for (PlanetType type : PlanetType.values()) {
            if (type.id().equals(id)) return type;
        }
        throw new IllegalArgumentException("unknown base planet template: " + id);
    }

    private static void ensureLoaded() {
        // Double-checked locking ensures that only one thread builds the map, while later calls
        // return without taking the lock.
        if (!definitions.isEmpty()) return;
        synchronized (PlanetDefinitionRegistry.class) {
            if (!definitions.isEmpty()) return;
            definitions = buildDefinitions(DCPConfig.customPlanets());
        }
    }

    static Map<String, PlanetDefinition> buildDefinitions(List<? extends String> configuredEntries) {
        Map<String, PlanetDefinition> loaded = new LinkedHashMap<>();
        for (PlanetType type : PlanetType.values()) loaded.put(type.id(), PlanetDefinition.builtIn(type));
        Set<String> configuredIds = new HashSet<>();
        for (String encoded : configuredEntries) {
            try {
                PlanetDefinition custom = parse(encoded);
                // The first custom entry with a given id wins, and later entries with the same id
                // are skipped.
                if (!configuredIds.add(custom.id())) {
                    LOGGER.warn("Ignoring duplicate planet definition {}", custom.id());
                    continue;
                }
                // A custom entry whose id matches a built-in replaces it in the same map position.
                loaded.put(custom.id(), custom);
            } catch (RuntimeException exception) {
                LOGGER.warn("Ignoring invalid custom planet definition: {}", encoded, exception);
            }
        }
        return Collections.unmodifiableMap(loaded);
    }
}
