/*
 * Picks a single candidate from neighbours or from search results. firstAdjacent probes the six
 * neighbours in Direction.values() order. The other two methods filter by activity and owner, and
 * return null when two distinct candidates qualify rather than choosing one.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

final class MiningHubSelection {
    private MiningHubSelection() {
    }

    static <T> T firstAdjacent(
            BlockPos center,
            Predicate<BlockPos> chunkLoaded,
            Function<BlockPos, T> lookup,
            Predicate<? super T> isValid
    ) {
        // A null argument, or no loaded neighbour with a valid non-null lookup, gives null.
        if (center == null || chunkLoaded == null || lookup == null || isValid == null) {
            return null;
        }
        for (var direction : Direction.values()) {
            var neighbor = center.relative(direction);
            if (!chunkLoaded.test(neighbor)) {
                continue;
            }
            var candidate = lookup.apply(neighbor);
            if (candidate != null && isValid.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    static <T> T unique(
            Collection<? extends T> values,
            UUID owner,
            Predicate<? super T> isActive,
            Function<? super T, UUID> ownerLookup
    ) {
        // Identity set: the same object listed twice counts once, while equal but distinct objects
        // count as two.
        Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        T match = null;
        for (var value : values) {
            if (value == null || !seen.add(value) || !isActive.test(value)) {
                continue;
            }
            var valueOwner = ownerLookup.apply(value);
            // Ownerless candidates are rejected here, and a null owner argument accepts any owner.
            if (valueOwner == null || owner != null && !owner.equals(valueOwner)) {
                continue;
            }
            if (match != null && match != value) {
                return null;
            }
            match = value;
        }
        return match;
    }

    static <T> T uniqueOrLegacyOwnerless(
            Collection<? extends T> values,
            UUID owner,
            Predicate<? super T> isActive,
            Function<? super T, UUID> ownerLookup
    ) {
        Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        T match = null;
        for (var value : values) {
            if (value == null || !seen.add(value)) {
                continue;
            }
            var valueOwner = ownerLookup.apply(value);
            // Candidates owned by someone else are skipped. With a known owner, an ownerless
            // candidate qualifies even when inactive. With a null owner, only active candidates
            // qualify. Example: owner A with an inactive ownerless hub and an active hub of A
            // gives null, because both qualify.
            if (owner != null && valueOwner != null && !owner.equals(valueOwner)) {
                continue;
            }
            if (!isActive.test(value) && (valueOwner != null || owner == null)) {
                continue;
            }
            if (match != null && match != value) {
                return null;
            }
            match = value;
        }
        return match;
    }
}
