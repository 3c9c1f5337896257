/*
 * Works out which block ids a worldgen feature can place, from its JSON config. It handles vanilla
 * ore-style targets plus four feature types that supports names. blockIds first gathers ore target
 * states, then reads fields specific to the feature type, and returns an immutable set. The
 * helpers read only well-formed shapes: wrong JSON types, missing keys and ids that cannot be
 * parsed are skipped without error. isNaturalBaseBlock and isResourceNode classify a single block
 * id, apart from any config.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class ModdedWorldgenResources {
    /**
     * Only targets using one of these rule-test predicate types add their state's block.
     */
    private static final Set<ResourceLocation> ORE_TARGET_PREDICATES = Set.of(
            ResourceLocation.parse("minecraft:block_match"),
            ResourceLocation.parse("minecraft:blockstate_match"),
            ResourceLocation.parse("minecraft:random_block_match"),
            ResourceLocation.parse("minecraft:tag_match")
    );
    private static final ResourceLocation ROCK_CRYSTAL =
            ResourceLocation.parse("astralsorcery:rock_crystal_ore");
    private static final ResourceLocation RESOURCE_NODE =
            ResourceLocation.parse("oritech:resource_node");
    private static final ResourceLocation URANIUM_PATCH =
            ResourceLocation.parse("oritech:uranium_patch");
    private static final ResourceLocation SALT_DISK =
            ResourceLocation.parse("mekanism:disk");
    /**
     * Blocks listed here count as natural base material, which isNaturalBaseBlock reports.
     */
    private static final Set<ResourceLocation> NATURAL_BASE_BLOCKS = Set.of(
            ResourceLocation.parse("mekanism:block_salt"),
            ResourceLocation.parse("mysticalagriculture:soulstone")
    );

    private ModdedWorldgenResources() {
    }

    static boolean supports(ResourceLocation featureType) {
        return ROCK_CRYSTAL.equals(featureType)
                || RESOURCE_NODE.equals(featureType)
                || URANIUM_PATCH.equals(featureType)
                || SALT_DISK.equals(featureType);
    }

    /**
     * Returns an empty set for a null or non-object config. Insertion order is kept while
     * building, but the Set.copyOf result does not promise any order.
     */
    static Set<ResourceLocation> blockIds(ResourceLocation featureType, JsonElement config) {
        if (config == null || !config.isJsonObject()) {
            return Set.of();
        }
        JsonObject source = config.getAsJsonObject();
        Set<ResourceLocation> blockIds = new LinkedHashSet<>();
        // Ore targets count only when the feature has no size or a positive one.
        if (!source.has("size") || positive(source, "size")) {
            addOreTargets(source.get("targets"), blockIds);
        }
        if (ROCK_CRYSTAL.equals(featureType)) {
            blockIds.add(ROCK_CRYSTAL);
        } else if (RESOURCE_NODE.equals(featureType) && positive(source, "nodeSize")) {
            if (positive(source, "nodeOreChance")) {
                addArray(source.get("nodeOres"), blockIds);
            }
            if (positive(source, "boulderRadius")) {
                addArray(source.get("boulderOres"), blockIds);
            }
        } else if (URANIUM_PATCH.equals(featureType) && positive(source, "number")) {
            addId(source.get("blockId"), blockIds);
            addId(source.get("crystalId"), blockIds);
        } else if (SALT_DISK.equals(featureType)) {
            addDiskProvider(source.get("state_provider"), blockIds);
        }
        return Set.copyOf(blockIds);
    }

    static boolean isNaturalBaseBlock(ResourceLocation blockId) {
        return NATURAL_BASE_BLOCKS.contains(blockId);
    }

    private static void addOreTargets(JsonElement value, Set<ResourceLocation> blockIds) {
        if (value == null || !value.isJsonArray()) {
            return;
        }
        for (JsonElement targetElement : value.getAsJsonArray()) {
            if (!targetElement.isJsonObject()) {
                continue;
            }
            JsonObject target = targetElement.getAsJsonObject();
            JsonElement predicate = target.get("target");
            if (predicate == null || !predicate.isJsonObject()) {
                continue;
            }
            // The predicate type must be a string that parses to an id. A non-string or malformed
            // value gives null and the target is skipped.
            ResourceLocation predicateType = id(predicate.getAsJsonObject().get("predicate_type"));
            if (predicateType != null && ORE_TARGET_PREDICATES.contains(predicateType)) {
                addState(target.get("state"), blockIds);
            }
        }
    }

    private static void addDiskProvider(JsonElement value, Set<ResourceLocation> blockIds) {
        if (value == null || !value.isJsonObject()) {
            return;
        }
        JsonObject provider = value.getAsJsonObject();
        addSimpleProvider(provider.get("fallback"), blockIds);
        JsonElement rules = provider.get("rules");
        if (rules != null && rules.isJsonArray()) {
            for (JsonElement ruleElement : rules.getAsJsonArray()) {
                if (ruleElement.isJsonObject()) {
                    addSimpleProvider(ruleElement.getAsJsonObject().get("then"), blockIds);
                }
            }
        }
    }

    private static void addSimpleProvider(JsonElement value, Set<ResourceLocation> blockIds) {
        if (value == null || !value.isJsonObject()) {
            return;
        }
        JsonObject provider = value.getAsJsonObject();
        // Only simple_state_provider is read. Any other provider type adds nothing.
        if (ResourceLocation.withDefaultNamespace("simple_state_provider")
                .equals(id(provider.get("type")))) {
            addState(provider.get("state"), blockIds);
        }
    }

    private static void addState(JsonElement state, Set<ResourceLocation> blockIds) {
        if (state != null && state.isJsonObject()) {
            addId(state.getAsJsonObject().get("Name"), blockIds);
        }
    }

    /**
     * Matches by namespace and path prefix, so a path like resource_node_iron matches, while a
     * path of exactly resource_node lacks the underscore and does not.
     */
    static boolean isResourceNode(ResourceLocation blockId) {
        return blockId != null
                && blockId.getNamespace().equals("oritech")
                && blockId.getPath().startsWith("resource_node_");
    }

    /**
     * A number stored as a JSON string, such as "4", is not a number primitive, so it counts as
     * not positive. Zero and negative values are also rejected.
     */
    private static boolean positive(JsonObject source, String key) {
        JsonElement value = source.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber() && value.getAsDouble() > 0.0D;
    }

    private static void addArray(JsonElement array, Set<ResourceLocation> blockIds) {
        if (array != null && array.isJsonArray()) {
            array.getAsJsonArray().forEach(value -> addId(value, blockIds));
        }
    }

    private static void addId(JsonElement value, Set<ResourceLocation> blockIds) {
        ResourceLocation id = id(value);
        if (id != null) {
            blockIds.add(id);
        }
    }

    /**
     * Returns null for non-string values, and tryParse also gives null for a malformed id.
     */
    private static ResourceLocation id(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return null;
        }
        return ResourceLocation.tryParse(value.getAsString());
    }
}
