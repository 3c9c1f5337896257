// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** A 16x16 column: its blocks, metadata and tile entities, keyed by packed world position. */
public class Chunk {
    /** xPosition, zPosition */
    public final int field_76635_g;
    public final int field_76647_h;
    /** chunkTileEntityMap */
    public final Map field_150816_i = new HashMap<Long, TileEntity>();
    public final Map<Long, Block> blocks = new HashMap<>();
    public final Map<Long, Integer> metadata = new HashMap<>();

    public Chunk(World world, int x, int z) {
        field_76635_g = x;
        field_76647_h = z;
    }

    public static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }
}
