/*
 * Parses custom star entries from the config into validated records and caches them. Loading is
 * lazy: the first call to all() fills the cache under a class lock, and invalidate() clears it so
 * the next read reloads. rollEligible picks a star by weight among those whose minimum is met,
 * leaving a fixed extra weight of 1,000,000 that yields null.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;

/** Loads and caches the custom star definitions from the config. */
public final class StarDefinitionRegistry {
        private static final int MAX_CUSTOM_STARS = 256;

        private StarDefinitionRegistry() {}

        /**
         * Each component is checked in the compact constructor, so every CustomStar in the
         * registry has finite non-negative physical values and a weight of 1 to 1,000,000.
         */
        public record CustomStar(String id, String displayName, double radiusInRSun, double massInMSun, double temperatureK,
                        double basePowerFE, boolean special, int weight, String minimumWrapped,
                        ResourceLocation texture) {
                public CustomStar {
                        if (id == null || id.isBlank()
                                        || displayName == null || displayName.isBlank()
                                        || texture == null
                                        || !Double.isFinite(radiusInRSun) || radiusInRSun < 0
                                        || !Double.isFinite(massInMSun) || massInMSun < 0
                                        || !Double.isFinite(temperatureK) || temperatureK < 0
                                        || !Double.isFinite(basePowerFE) || basePowerFE < 0
                                        || weight <= 0 || weight > 1_000_000
                                        || minimumWrapped == null || minimumWrapped.isBlank()) {
                                throw new IllegalArgumentException("invalid custom star definition");
                        }
                        // The minimum is parsed once here, so a value that AbsoluteInteger.parse
                        // rejects fails at construction. The result is discarded, and
                        // minimumWrappedExact parses it again on each call.
                        AbsoluteInteger.parse(minimumWrapped);
                }
                public AbsoluteInteger minimumWrappedExact() { return AbsoluteInteger.parse(minimumWrapped); }
                public StarData toStarData() { return new StarData(id, displayName, radiusInRSun, massInMSun, temperatureK, basePowerFE, special); }
        }

        private static final Logger LOGGER = LogUtils.getLogger();
        /**
         * Volatile so that a reader which sees loaded as true also sees the list written before
         * it.
         */
        private static volatile List<CustomStar> stars = List.of();
        private static volatile boolean loaded;

        public static List<CustomStar> all() { ensureLoaded(); return stars; }
        /**
         * A linear scan that returns null for an unknown id. Ids are unique because loading skips
         * duplicates.
         */
        public static CustomStar byId(String id) { return all().stream().filter(star -> star.id().equals(id)).findFirst().orElse(null); }
        public static ResourceLocation texture(String id) { CustomStar star = byId(id); return star == null ? null : star.texture(); }
        public static synchronized void invalidate() { loaded = false; stars = List.of(); }

        public static CustomStar parse(String encoded) {
                if (encoded == null) throw new IllegalArgumentException("star entry is null");
                // A limit of -1 keeps trailing empty fields, so an entry ending in "|" still
                // counts toward the 10 parts.
                String[] parts = encoded.split("\\|", -1);
                if (parts.length != 10) throw new IllegalArgumentException("star entry needs 10 fields");
                ResourceLocation texture = ResourceLocation.tryParse(parts[9]);
                // An explicit namespace is required even though tryParse alone would accept an id
                // without one.
                if (texture == null || !parts[9].contains(":"))
                        throw new IllegalArgumentException("invalid star texture id");
                // NumberFormatException from the numeric fields propagates to the caller.
                // parseBoolean treats anything but "true", in any case, as false.
                return new CustomStar(parts[0], parts[1], Double.parseDouble(parts[2]),
                                Double.parseDouble(parts[3]), Double.parseDouble(parts[4]),
                                Double.parseDouble(parts[5]), Boolean.parseBoolean(parts[6]),
                                Integer.parseInt(parts[7]), parts[8], texture);
        }

        public static CustomStar rollEligible(AbsoluteInteger wrapped, Random random) {
                List<CustomStar> eligible = all().stream().filter(star -> isEligible(star, wrapped)).toList();
                if (eligible.isEmpty()) return null;
                long customTotal = eligible.stream().mapToLong(CustomStar::weight).sum();
                // At most 256 stars of weight at most 1,000,000 each keep the sum far from long
                // overflow.
                if (customTotal <= 0L) return null;
                // The roll falls in [0, 1,000,000 + total). For example, with weights 10 and 30
                // the total is 40 and the bound is 1,000,040. A roll of 40 or more returns null,
                // and a roll of 25 goes to 15 after the first star and to -15 after the second,
                // which picks the second star.
                long roll = nextLong(random, 1_000_000L + customTotal);
                if (roll >= customTotal) return null;
                for (CustomStar star : eligible) {
                        roll -= star.weight();
                        if (roll < 0) return star;
                }
                // The loop always returns before this point, because roll is below the sum of the
                // weights.
                return eligible.get(eligible.size() - 1);
        }

        static boolean isEligible(CustomStar star, AbsoluteInteger wrapped) {
                return star != null && wrapped != null && wrapped.compareTo(star.minimumWrappedExact()) >= 0;
        }

        private static long nextLong(Random random, long bound) { return random.nextLong(bound); }

        /**
         * Double-checked locking: the unsynchronized check skips the lock once the cache is
         * filled, and the second check stops two threads from both loading.
         */
        private static void ensureLoaded() {
                if (loaded) return;
                synchronized (StarDefinitionRegistry.class) {
                        if (loaded) return;
                        List<CustomStar> loadedStars = new ArrayList<>();
                        for (String encoded : DCPConfig.customStars()) {
                                try {
                                        CustomStar star = parse(encoded);
                                        // An entry is skipped once 256 stars are loaded, or when
                                        // an earlier entry has the same id; the first entry with
                                        // an id wins.
                                        if (loadedStars.size() >= MAX_CUSTOM_STARS
                                                        || loadedStars.stream().anyMatch(existing -> existing.id().equals(star.id()))) {
                                                LOGGER.warn("Ignoring duplicate or zero-weight custom star {}", star.id());
                                                continue;
                                        }
                                        loadedStars.add(star);
                                } catch (RuntimeException exception) {
                                        LOGGER.warn("Ignoring invalid custom star definition: {}", encoded, exception);
                                }
                        }
                        // The list is published before loaded is set, so a reader that sees loaded
                        // as true sees the list.
                        stars = List.copyOf(loadedStars);
                        loaded = true;
                }
        }
}
