/*
 * Finds what a mining block entity is wired to by walking chains of adjacent item, fluid and mana
 * output ports. Every lookup uses one breadth-first search that starts at the given block entity,
 * expands only through output ports in loaded chunks, and collects matching neighbours other than
 * the start. Hub lookups narrow the result through MiningHubSelection, and processor lookups
 * filter by owner and connection. selectPortBatch rotates through a port list so successive output
 * cycles use different ports.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class MiningConnectionResolver {
    /**
     * Positions expanded per search; lookups that pass rejectWhenSearchLimitReached return nothing
     * when the chain is larger than this, and the others keep what they found.
     */
    private static final int MAX_VISITED_NODES = 512;

    private MiningConnectionResolver() {
    }

    /**
     * Returns the one reachable hub that is active or ownerless and not owned by someone else, or
     * null when there are two or more. An ownerless hub found with a known owner goes through
     * claimOrMatchOwner and is checked again afterwards.
     */
    static CosmicMiningHubBlockEntity findHub(BlockEntity start, UUID owner) {
        var hubs = findEndpoints(start, CosmicMiningHubBlockEntity.class, true);
        var hub = MiningHubSelection.uniqueOrLegacyOwnerless(hubs, owner,
                candidate -> candidate.isActiveHub() || candidate.ownerUuid() == null,
                CosmicMiningHubBlockEntity::ownerUuid);
        if (hub != null && owner != null && hub.ownerUuid() == null) {
            hub.claimOrMatchOwner(owner);
        }
        return hub != null && (hub.isActiveHub() || hub.ownerUuid() == null) ? hub : null;
    }

    /**
     * Requires a known owner. An ownerless hub still passes selection, so it can make the result
     * ambiguous (null), and the final check drops it unless it reports registered-active.
     */
    static CosmicMiningHubBlockEntity findRegisteredHub(BlockEntity start, UUID owner) {
        if (owner == null) {
            return null;
        }
        var hubs = findEndpoints(start, CosmicMiningHubBlockEntity.class, true);
        var hub = MiningHubSelection.uniqueOrLegacyOwnerless(
                hubs,
                owner,
                CosmicMiningHubBlockEntity::isRegisteredActiveHub,
                CosmicMiningHubBlockEntity::ownerUuid
        );
        return hub != null && hub.isRegisteredActiveHub() ? hub : null;
    }

    /**
     * A missing owner on either side matches anything, and each processor must also confirm
     * isConnectedTo(hub); a search cut off by the limit keeps its partial set.
     */
    static List<OreProcessingHubBlockEntity> findProcessors(CosmicMiningHubBlockEntity hub) {
        var processors = findEndpoints(hub, OreProcessingHubBlockEntity.class);
        var owner = hub.ownerUuid();
        List<OreProcessingHubBlockEntity> result = new ArrayList<>();
        for (var processor : processors) {
            var processorOwner = processor.ownerUuid();
            if ((processorOwner == null || owner == null || owner.equals(processorOwner))
                    && processor.isConnectedTo(hub)) {
                result.add(processor);
            }
        }
        return List.copyOf(result);
    }

    static Set<BlockEntity> findOutputPorts(BlockEntity start) {
        return findEndpoints(
                start,
                MiningConnectionResolver::isMiningOutputPort,
                blockEntity -> blockEntity
        );
    }

    /**
     * Reaching another hub that is active or ownerless makes the ports ambiguous, so the lookup
     * returns an empty set. A search cut off by the limit also gives an empty set. The start hub
     * is never collected.
     */
    static Set<ManaOutputPortBlockEntity> findManaOutputPorts(CosmicMiningHubBlockEntity hub) {
        var endpoints = findEndpoints(
                hub,
                blockEntity -> blockEntity instanceof CosmicMiningHubBlockEntity
                        || blockEntity instanceof ManaOutputPortBlockEntity,
                blockEntity -> blockEntity,
                true
        );
        Set<ManaOutputPortBlockEntity> ports = new LinkedHashSet<>();
        for (var endpoint : endpoints) {
            if (endpoint instanceof CosmicMiningHubBlockEntity otherHub
                    && (otherHub.isActiveHub() || otherHub.ownerUuid() == null)) {
                return Set.of();
            }
            if (endpoint instanceof ManaOutputPortBlockEntity port) {
                ports.add(port);
            }
        }
        return ports;
    }

    /**
     * Takes up to portCount ports, starting at outputCycle modulo the list size and wrapping.
     * Example: with 5 ports, cycle 7 and count 3, start is 2 and the indices are 2, 3, 4; with
     * cycle -1, floorMod gives start 4 and the indices are 4, 0, 1. The count is capped at the
     * size, so no port repeats.
     */
    static <T> List<T> selectPortBatch(List<T> ports, long outputCycle, int portCount) {
        if (ports == null || ports.isEmpty() || portCount <= 0) {
            return List.of();
        }
        var limit = Math.min(portCount, ports.size());
        var start = (int) Math.floorMod(outputCycle, (long) ports.size());
        List<T> result = new ArrayList<>(limit);
        for (var offset = 0; offset < limit; offset++) {
            result.add(ports.get((start + offset) % ports.size()));
        }
        return List.copyOf(result);
    }

    private static <T> Set<T> findEndpoints(BlockEntity start, Class<T> endpointType) {
        return findEndpoints(start, endpointType, false);
    }

    private static <T> Set<T> findEndpoints(
            BlockEntity start,
            Class<T> endpointType,
            boolean rejectWhenSearchLimitReached
    ) {
        return findEndpoints(start, endpointType::isInstance, endpointType::cast, rejectWhenSearchLimitReached);
    }

    private static <T> Set<T> findEndpoints(
            BlockEntity start,
            Predicate<BlockEntity> isEndpoint,
            Function<BlockEntity, T> cast
    ) {
        return findEndpoints(start, isEndpoint, cast, false);
    }

    private static <T> Set<T> findEndpoints(
            BlockEntity start,
            Predicate<BlockEntity> isEndpoint,
            Function<BlockEntity, T> cast,
            boolean rejectWhenSearchLimitReached
    ) {
        if (start == null || start.getLevel() == null) {
            return Set.of();
        }

        Set<T> result = new LinkedHashSet<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(start.getBlockPos());
        Level level = start.getLevel();

        while (!pending.isEmpty()) {
            var currentPos = pending.removeFirst();
            // A position can be queued from several neighbours, so repeats are dropped when
            // dequeued.
            if (visited.contains(currentPos)) {
                continue;
            }
            // Fires only while unexplored work remains, so a chain of exactly 512 positions still
            // completes.
            if (visited.size() >= MAX_VISITED_NODES) {
                return rejectWhenSearchLimitReached ? Set.of() : result;
            }
            visited.add(currentPos);
            for (var direction : Direction.values()) {
                var neighborPos = currentPos.relative(direction);
                // Unloaded neighbours are never queried, so a chain crossing an unloaded chunk
                // ends there.
                if (!level.hasChunkAt(neighborPos)) {
                    continue;
                }
                var neighbor = level.getBlockEntity(neighborPos);
                if (neighbor == null) {
                    continue;
                }
                // The start is excluded by identity even if a loop leads back to it; a neighbour
                // can be both collected and expanded.
                if (isEndpoint.test(neighbor) && neighbor != start) {
                    result.add(cast.apply(neighbor));
                }
                if (isMiningOutputPort(neighbor)) {
                    pending.addLast(neighborPos);
                }
            }
        }
        return result;
    }

    private static boolean isMiningOutputPort(BlockEntity blockEntity) {
        return blockEntity instanceof MiningItemOutputPortBlockEntity
                || blockEntity instanceof MiningFluidOutputPortBlockEntity
                || blockEntity instanceof ManaOutputPortBlockEntity;
    }
}
