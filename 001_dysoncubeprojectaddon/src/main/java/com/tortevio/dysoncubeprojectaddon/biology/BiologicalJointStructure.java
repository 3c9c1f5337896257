package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * Finds the tiles a joint controller may link. Only chunks that are already loaded are read, so
 * discovery never loads or generates one.
 */
final class BiologicalJointStructure {

    /**
     * 8 chunks on each side gives 17 x 17 = 289 chunks examined. 128 blocks matches 8 chunks of
     * 16.
     */
    private static final int CHUNK_RADIUS = 8;
    private static final int BLOCK_RADIUS = 128;

    private BiologicalJointStructure() {
    }

    /**
     * The valid tiles of the loaded chunks around the controller that lie within 128 blocks of it,
     * nearest first. Ties fall back to x, then y, then z, so the same world always gives the same
     * order and the controller's round robin is stable.
     */
    static List<TileEntity> nearbyLoaded(World world, int x, int y, int z) {
        if (world == null) {
            return Collections.emptyList();
        }
        List<TileEntity> found = new ArrayList<TileEntity>();
        IChunkProvider chunks = world.func_72863_F();
        // Shifting by 4 floors toward negative infinity, so block -1 maps to chunk -1, not 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        for (int cx = chunkX - CHUNK_RADIUS; cx <= chunkX + CHUNK_RADIUS; cx++) {
            for (int cz = chunkZ - CHUNK_RADIUS; cz <= chunkZ + CHUNK_RADIUS; cz++) {
                if (!chunks.func_73149_a(cx, cz)) {
                    continue;
                }
                // A copy, so tiles added or removed meanwhile cannot disturb this loop.
                for (Object value : new ArrayList<Object>(world.func_72964_e(cx, cz).field_150816_i.values())) {
                    TileEntity tile = (TileEntity) value;
                    if (!tile.func_145837_r() && distanceSq(tile, x, y, z) <= (long) BLOCK_RADIUS * BLOCK_RADIUS) {
                        found.add(tile);
                    }
                }
            }
        }
        Collections.sort(found, Comparator.<TileEntity>comparingLong(tile -> distanceSq(tile, x, y, z))
                .thenComparingInt(tile -> tile.field_145851_c)
                .thenComparingInt(tile -> tile.field_145848_d)
                .thenComparingInt(tile -> tile.field_145849_e));
        return found;
    }

    private static long distanceSq(TileEntity tile, int x, int y, int z) {
        long dx = tile.field_145851_c - x;
        long dy = tile.field_145848_d - y;
        long dz = tile.field_145849_e - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
