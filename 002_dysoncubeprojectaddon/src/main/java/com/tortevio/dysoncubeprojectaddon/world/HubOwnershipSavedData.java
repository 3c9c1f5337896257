/*
 * Records, for each pair of hub type and owner, the single location where that owner's hub of that
 * type is active, keyed by the string hubType|owner. claim sets that location when none is
 * recorded, isActive compares against it, and release and releaseIfKnownMissing clear it. Entries
 * saved only as a bare packed position under activeHubs are kept apart as legacy entries. They are
 * never active, but they restrict the first claim to the same packed position, and a successful
 * claim or a matching release removes them. Both static accessors look the data up in the level
 * returned for Level.f_46428_.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide hub ownership per hub type and owner, stored with the overworld. */
public final class HubOwnershipSavedData extends SavedData {
    private static final String ID = "dyson_hub_ownership_addon";
    private static final String ACTIVE_HUBS = "activeHubs";
    private static final String ACTIVE_HUB_LOCATIONS = "activeHubLocations";

    /**
     * Recorded locations with their dimension; once a key is here, its legacy entry no longer
     * counts.
     */
    private final Map<String, GlobalPos> activeHubPositions = new HashMap<>();
    /**
     * Packed positions without a dimension, kept until a claim or a matching release removes them.
     */
    private final Map<String, Long> legacyHubPositions = new HashMap<>();

    public static HubOwnershipSavedData get(Level level) {
        // Returns null when the level or its server is missing, or when no level is found for
        // Level.f_46428_.
        if (level == null || level.m_7654_() == null) return null;
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        if (overworld == null) return null;
        return overworld.m_8895_().m_164861_(HubOwnershipSavedData::load,
                HubOwnershipSavedData::new, ID);
    }

    /** Reads existing state without allocating an empty SavedData file merely to answer a failed search. */
    public static HubOwnershipSavedData getExisting(Level level) {
        if (level == null || level.m_7654_() == null) return null;
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        if (overworld == null) return null;
        // Unlike get, this supplies no factory, so the result is null when nothing is stored yet.
        return overworld.m_8895_().m_164858_(HubOwnershipSavedData::load, ID);
    }

    /** Idempotently claims one hub. Legacy position-only saves allow only that exact position. */
    public boolean claim(String hubType, UUID owner, ResourceKey<Level> dimension, BlockPos position) {
        if (hubType == null || owner == null || dimension == null || position == null) return false;
        String key = key(hubType, owner);
        GlobalPos location = GlobalPos.m_122643_(dimension, position);
        GlobalPos active = activeHubPositions.get(key);
        if (active == null) {
            Long legacy = legacyHubPositions.get(key);
            // A legacy entry compares only the packed block position, so the same coordinates in
            // any dimension pass. Example: with legacy value 42, a claim whose position packs to
            // 42 succeeds and upgrades the entry; any other position returns false.
            if (legacy != null && legacy != position.m_121878_()) return false;
            legacyHubPositions.remove(key);
            activeHubPositions.put(key, location);
            m_77762_();
            return true;
        }
        // Claiming again at the recorded location returns true without any change; any other
        // location returns false.
        return active.equals(location);
    }

    /** A hub is active only at its authoritative location; legacy-only ownership is inactive. */
    public boolean isActive(String hubType, UUID owner, ResourceKey<Level> dimension, BlockPos position) {
        if (hubType == null || owner == null || dimension == null || position == null) return false;
        // Returns false when nothing is recorded, because no location equals null.
        return GlobalPos.m_122643_(dimension, position).equals(activeHubPositions.get(key(hubType, owner)));
    }

    /** Releases the active hub only when the predicate reports its recorded position as missing. */
    public boolean releaseIfKnownMissing(String hubType, UUID owner, Predicate<GlobalPos> knownMissing) {
        if (hubType == null || owner == null || knownMissing == null) return false;
        String key = key(hubType, owner);
        GlobalPos active = activeHubPositions.get(key);
        // The predicate is asked only about the recorded location; legacy entries are never
        // released here.
        if (active == null || !knownMissing.test(active)) return false;
        activeHubPositions.remove(key);
        m_77762_();
        return true;
    }

    public void release(String hubType, UUID owner, ResourceKey<Level> dimension, BlockPos position) {
        if (hubType == null || owner == null || dimension == null || position == null) return;
        String key = key(hubType, owner);
        // The active location is removed only on an exact match. A legacy entry is removed only
        // when no active location exists and its packed position matches.
        if (GlobalPos.m_122643_(dimension, position).equals(activeHubPositions.get(key))) {
            activeHubPositions.remove(key);
            m_77762_();
        } else if (!activeHubPositions.containsKey(key) && legacyHubPositions.getOrDefault(key, Long.MIN_VALUE) == position.m_121878_()) {
            legacyHubPositions.remove(key);
            m_77762_();
        }
    }

    public static HubOwnershipSavedData load(CompoundTag tag) {
        HubOwnershipSavedData data = new HubOwnershipSavedData();
        CompoundTag legacy = tag.m_128469_(ACTIVE_HUBS);
        // Only long-typed values are read as legacy positions.
        for (String key : legacy.m_128431_()) {
            if (legacy.m_128425_(key, Tag.TAG_LONG)) data.legacyHubPositions.put(key, legacy.m_128454_(key));
        }
        CompoundTag locations = tag.m_128469_(ACTIVE_HUB_LOCATIONS);
        for (String key : locations.m_128431_()) {
            CompoundTag value = locations.m_128469_(key);
            // Locations lacking a string dimension or a long position are skipped silently.
            if (!value.m_128425_("dimension", Tag.TAG_STRING)
                    || !value.m_128425_("position", Tag.TAG_LONG)) continue;
            // Dimension strings that fail to parse are skipped as well.
            ResourceLocation dimension = ResourceLocation.m_135820_(value.m_128461_("dimension"));
            if (dimension == null) continue;
            data.activeHubPositions.put(key, GlobalPos.m_122643_(
                    ResourceKey.m_135785_(Registries.f_256858_, dimension),
                    BlockPos.m_122022_(value.m_128454_("position"))));
            // Drops any legacy entry with the same key, so after load no key is held in both maps.
            data.legacyHubPositions.remove(key);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag legacy = new CompoundTag();
        // Legacy entries are written back under activeHubs, so they persist until a claim or a
        // release removes them.
        legacyHubPositions.forEach(legacy::m_128356_);
        tag.m_128365_(ACTIVE_HUBS, legacy);
        CompoundTag locations = new CompoundTag();
        activeHubPositions.forEach((key, position) -> {
            CompoundTag value = new CompoundTag();
            // The dimension is stored as its location string and the position as its packed long,
            // the forms load reads back.
            value.m_128359_("dimension", position.m_122640_().m_135782_().toString());
            value.m_128356_("position", position.m_122646_().m_121878_());
            locations.m_128365_(key, value);
        });
        tag.m_128365_(ACTIVE_HUB_LOCATIONS, locations);
        return tag;
    }

    private static String key(String hubType, UUID owner) {
        // The same key strings index both maps and the saved compounds.
        return hubType + '|' + owner;
    }
}
