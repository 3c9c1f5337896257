/*
 * Parses two semicolon-separated text snapshots into PlanetaryLightning tiers and answers editor
 * queries about them. The resource snapshot yields an ordered tier list without duplicates, and
 * the inventory snapshot yields one stored-amount string per tier from id,amount pairs. stored and
 * itemRuleIds then read this immutable record, treating a missing tier as "0".
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightning;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Parsed immutable editor rules and storage snapshot. */
record CosmicMiningLightningPreview(List<PlanetaryLightning.Tier> resources,
        Map<PlanetaryLightning.Tier, String> inventory) {
    /**
     * Copies make the record immutable even when it is built directly; List.copyOf and Map.copyOf
     * throw on null elements.
     */
    CosmicMiningLightningPreview {
        resources = List.copyOf(resources);
        inventory = Map.copyOf(inventory);
    }

    static CosmicMiningLightningPreview parse(String resourceSnapshot, String inventorySnapshot) {
        LinkedHashSet<PlanetaryLightning.Tier> resources = new LinkedHashSet<>();
        if (resourceSnapshot != null) {
            // Entries that resolve to no tier are skipped, and the set keeps only the first
            // occurrence of each tier, in order.
            for (String raw : resourceSnapshot.split(";")) {
                PlanetaryLightning.Tier tier = resource(raw);
                if (tier != null) {
                    resources.add(tier);
                }
            }
        }
        EnumMap<PlanetaryLightning.Tier, String> inventory =
                new EnumMap<>(PlanetaryLightning.Tier.class);
        if (inventorySnapshot != null) {
            for (String raw : inventorySnapshot.split(";")) {
                // A limit of 2 keeps any later commas inside the amount. Entries without a comma
                // or with a blank amount are skipped, a later entry for the same tier overwrites
                // an earlier one, and the amount stays as trimmed text.
                String[] fields = raw.split(",", 2);
                PlanetaryLightning.Tier tier = resource(fields[0]);
                if (tier != null && fields.length == 2 && !fields[1].isBlank()) {
                    inventory.put(tier, fields[1].trim());
                }
            }
        }
        return new CosmicMiningLightningPreview(List.copyOf(resources), inventory);
    }

    String stored(PlanetaryLightning.Tier resource) {
        return inventory.getOrDefault(resource, "0");
    }

    /**
     * Item rule ids from the parsed resources, plus every tier when the legacy value is non-zero,
     * otherwise every tier with a non-zero stored amount.
     */
    List<ResourceLocation> itemRuleIds(String legacySnapshot) {
        // Parsed resources come first, then tiers in enum order; the set drops repeats.
        LinkedHashSet<ResourceLocation> rules = new LinkedHashSet<>();
        resources.stream().map(PlanetaryLightning.Tier::id).forEach(rules::add);
        // The comparisons are textual, so "00" counts as non-zero here and in the stored amounts
        // below.
        boolean hasLegacy = legacySnapshot != null
                && !legacySnapshot.isBlank()
                && !"0".equals(legacySnapshot.strip());
        for (PlanetaryLightning.Tier resource : PlanetaryLightning.Tier.values()) {
            if (hasLegacy || !"0".equals(stored(resource).strip())) {
                rules.add(resource.id());
            }
        }
        return List.copyOf(rules);
    }

    /**
     * Input is trimmed first; a null from m_135820_ yields null instead of a lookup.
     */
    private static PlanetaryLightning.Tier resource(String raw) {
        ResourceLocation id = ResourceLocation.m_135820_(raw.trim());
        return id == null ? null : PlanetaryLightning.Tier.byId(id);
    }
}
