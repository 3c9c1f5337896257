/*
 * Maps each PlanetaryLightningResource to the AEKey that the lightning API returns for the tier
 * with the same enum name, and maps keys or ids back to resources. key() fills the table lazily
 * with double-checked locking on a volatile field. When the API is missing or any returned key
 * fails validation, discover() yields an empty map, so key() then returns null for every resource
 * and resource(AEKey) rejects every key.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2lt;

import appeng.api.stacks.AEKey;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightningResource;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the optional AE2LT key table once, on first use.
 */
public final class AE2LightningResourceKeys {
    public static final ResourceLocation TYPE_ID =
            ResourceLocation.parse("ae2lt:lightning");

    /**
     * Null until the first key() call; after that it holds a map that cannot be changed and may be
     * empty, and it never becomes null again.
     */
    private static volatile Map<PlanetaryLightningResource, AEKey> nativeKeys;

    private AE2LightningResourceKeys() {}

    public static @Nullable AEKey key(@Nullable PlanetaryLightningResource resource) {
        if (resource == null) {
            return null;
        }
        // The volatile field is read once into a local, so the common path after initialization
        // takes no lock.
        var resolved = nativeKeys;
        if (resolved == null) {
            synchronized (AE2LightningResourceKeys.class) {
                resolved = nativeKeys;
                if (resolved == null) {
                    resolved = discover(AE2LightningResourceKeys.class.getClassLoader());
                    nativeKeys = resolved;
                }
            }
        }
        // With the empty fallback map, this returns null for every resource.
        return resolved.get(resource);
    }

    /**
     * Accepts only the native AE2LT lightning keys. The supplied key must be of
     * the same class as and equal to the native key, so a third-party AEKey
     * with the right id cannot alias it.
     */
    public static @Nullable PlanetaryLightningResource resource(@Nullable AEKey key) {
        if (key == null) {
            return null;
        }
        // The id only picks the candidate resource; acceptance then depends on comparing the key
        // with the native key below.
        final var resource = resource(key.getId());
        if (resource == null) {
            return null;
        }
        final var nativeKey = key(resource);
        return nativeKey != null
                && nativeKey.getClass() == key.getClass()
                && TYPE_ID.equals(key.getType().getId())
                && !key.hasComponents()
                && nativeKey.equals(key) ? resource : null;
    }

    public static @Nullable PlanetaryLightningResource resource(
            @Nullable ResourceLocation id) {
        if (id == null) {
            return null;
        }
        // A linear scan in declaration order; an id that matches no resource gives null.
        for (var resource : PlanetaryLightningResource.values()) {
            if (resource.id().equals(id)) {
                return resource;
            }
        }
        return null;
    }

    private static Map<PlanetaryLightningResource, AEKey> discover(
            ClassLoader loader) {
        try {
            // Loaded with this class's own loader and with initialization, so static members of
            // the API are ready before keyOf is called.
            final var tierType = Class.forName(
                            "com.moakiee.ae2lt.api.lightning.LightningTier", true, loader)
                    .asSubclass(Enum.class);
            final var api = Class.forName(
                    "com.moakiee.ae2lt.api.lightning.LightningApi", true, loader);
            final Method keyOf = api.getMethod("keyOf", tierType);
            final var resolved = new EnumMap<PlanetaryLightningResource, AEKey>(
                    PlanetaryLightningResource.class);
            for (var resource : PlanetaryLightningResource.values()) {
                // Needs a tier constant with the same name as each resource; a missing one throws
                // IllegalArgumentException, which the catch turns into an empty map.
                final var value = keyOf.invoke(null, Enum.valueOf(tierType, resource.name()));
                // A single invalid key empties the whole table, so lookups either all work or all
                // return null.
                if (!(value instanceof AEKey key)
                        || !resource.id().equals(key.getId())
                        || !TYPE_ID.equals(key.getType().getId())
                        || key.hasComponents()) {
                    return Map.of();
                }
                resolved.put(resource, key);
            }
            return Map.copyOf(resolved);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // AE2LT is absent or not the expected version.
            return Map.of();
        }
    }
}
