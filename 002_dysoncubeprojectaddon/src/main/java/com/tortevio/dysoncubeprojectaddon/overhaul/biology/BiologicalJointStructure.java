/*
 * Collects positions of block entities that are not removed, lying within 128 blocks of a
 * controller in loaded chunks up to 8 chunks away on each axis, and steps through them in turn.
 * loadedPositions returns an unmodifiable list ordered by squared distance and then x, y, z, so
 * the same world state gives the same order; nextCandidate walks that list cyclically from a
 * current position.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Deterministic loaded-chunk candidate discovery. Block-entity iteration is snapshotted once per
 * chunk, candidates are distance bounded, and round robin continues after the given current
 * candidate.
 */
public final class BiologicalJointStructure {
    private static final int MAX_DISCOVERY_CHUNK_RADIUS = 8;
    private static final int MAX_DISCOVERY_BLOCK_RADIUS = 128;

    private BiologicalJointStructure() {
    }

    public static List<BlockPos> loadedPositions(ServerLevel level, BlockPos controller) {
        if (level == null || controller == null) {
            return List.of();
        }
        List<BlockPos> positions = new ArrayList<>();
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives, e.g.
        // -1 >> 4 is -1, not 0.
        int chunkX = controller.m_123341_() >> 4;
        int chunkZ = controller.m_123343_() >> 4;
        for (int x = chunkX - MAX_DISCOVERY_CHUNK_RADIUS; x <= chunkX + MAX_DISCOVERY_CHUNK_RADIUS; x++) {
            for (int z = chunkZ - MAX_DISCOVERY_CHUNK_RADIUS; z <= chunkZ + MAX_DISCOVERY_CHUNK_RADIUS; z++) {
                // Chunks the chunk source returns as null are skipped rather than loaded.
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                if (chunk == null) {
                    continue;
                }
                // The block-entity map is copied before iterating, so changes to the chunk during
                // the loop cannot disturb it.
                for (BlockEntity entity : List.copyOf(chunk.m_62954_().values())) {
                    BlockPos pos = entity.m_58899_();
                    if (!entity.m_58901_()
                            && controller.m_123331_(pos) <= MAX_DISCOVERY_BLOCK_RADIUS * MAX_DISCOVERY_BLOCK_RADIUS) {
                        positions.add(pos.m_7949_());
                    }
                }
            }
        }
        // Ties in distance fall back to x, then y, then z, so equally distant positions still have
        // a fixed order.
        positions.sort(Comparator.comparingDouble(controller::m_123331_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123343_));
        return List.copyOf(positions);
    }

    public static BlockPos nextCandidate(List<BlockPos> candidates, BlockPos current) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        if (current == null) {
            return candidates.get(0);
        }
        int currentIndex = candidates.indexOf(current);
        // A current position not in the list gives indexOf -1, and the formula yields index 0;
        // with 3 candidates and current at index 2, (2 + 1 + 3) % 3 = 0 wraps to the first.
        return candidates.get((currentIndex + 1 + candidates.size()) % candidates.size());
    }
}
