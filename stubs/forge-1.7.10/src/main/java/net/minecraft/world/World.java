// Stand-in for Minecraft 1.7.10 (SRG names) with the Forge world fields: only the members this mod calls.
package net.minecraft.world;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.MapStorage;

/**
 * Blocks, metadata and tile entities per position (held by chunks), entities, saved data and time.
 * {@link #func_72835_b()} (tick) advances the time; {@link #func_72939_s()} (updateEntities) ticks the tile entities
 * and updates the server players.
 */
public class World implements IBlockAccess {
    /** isRemote */
    public final boolean field_72995_K;
    /** provider */
    public final WorldProvider field_73011_w;
    /** rand */
    public Random field_73012_v = new Random();
    /** mapStorage: shared by all dimensions (the overworld's) */
    public MapStorage field_72988_C;
    /** Forge: storage of this dimension only */
    public MapStorage perWorldStorage;
    /** loadedEntityList */
    public final List field_72996_f = new ArrayList<Entity>();
    /** playerEntities */
    public final List field_73010_i = new ArrayList<EntityPlayer>();
    /** loadedTileEntityList */
    public final List field_147482_g = new ArrayList<TileEntity>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final File directory;
    private final Scoreboard scoreboard = new Scoreboard();
    private long totalTime;

    /**
     * @param saveDir the save directory (null: nothing is written); dimension n other than 0 keeps its data
     *                under DIMn, and shares the overworld's mapStorage when the overworld exists
     */
    public World(File saveDir, int dimension, boolean remote) {
        field_72995_K = remote;
        field_73011_w = new WorldProvider(dimension);
        directory = saveDir == null ? null : dimension == 0 ? saveDir : new File(saveDir, "DIM" + dimension);
        perWorldStorage = new MapStorage(directory == null ? null : new File(directory, "data"));
        World overworld = dimension == 0 ? null : net.minecraftforge.common.DimensionManager.getWorld(0);
        field_72988_C = overworld == null ? perWorldStorage : overworld.field_72988_C;
    }

    private static long chunkKey(int chunkX, int chunkZ) { return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL); }

    /** getChunkFromChunkCoords: the chunk, made empty when new */
    public Chunk func_72964_e(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(chunkKey(chunkX, chunkZ), k -> new Chunk(this, chunkX, chunkZ));
    }
    /** getChunkProvider: a chunk exists once anything made it (a block, a tile, a lookup) */
    public IChunkProvider func_72863_F() { return (chunkX, chunkZ) -> chunks.containsKey(chunkKey(chunkX, chunkZ)); }
    /** blockExists: inside the height range and in an existing chunk */
    public boolean func_72899_e(int x, int y, int z) {
        return y >= 0 && y < 256 && func_72863_F().func_73149_a(x >> 4, z >> 4);
    }
    /** getSaveHandler */
    public ISaveHandler func_72860_G() { return () -> directory; }
    /** getScoreboard */
    public Scoreboard func_96441_U() { return scoreboard; }

    @Override public Block func_147439_a(int x, int y, int z) {
        Chunk chunk = chunks.get(chunkKey(x >> 4, z >> 4));
        Block block = chunk == null ? null : chunk.blocks.get(Chunk.key(x, y, z));
        return block == null ? Blocks.field_150350_a : block;
    }

    @Override public int func_72805_g(int x, int y, int z) {
        Chunk chunk = chunks.get(chunkKey(x >> 4, z >> 4));
        Integer meta = chunk == null ? null : chunk.metadata.get(Chunk.key(x, y, z));
        return meta == null ? 0 : meta;
    }

    /** isAirBlock */
    public boolean func_147437_c(int x, int y, int z) { return func_147439_a(x, y, z) == Blocks.field_150350_a; }

    /**
     * setBlock: stores the block; when the block changes the old one's breakBlock runs (server side), its tile
     * entity goes, and the new block's tile entity is made.
     */
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        if (y < 0 || y >= 256) return false;
        Block old = func_147439_a(x, y, z);
        int oldMeta = func_72805_g(x, y, z);
        if (old == block && oldMeta == meta) return false;
        Chunk chunk = func_72964_e(x >> 4, z >> 4);
        long key = Chunk.key(x, y, z);
        if (old != block) {
            if (!field_72995_K) old.func_149749_a(this, x, y, z, old, oldMeta);
            if (old.hasTileEntity(oldMeta)) func_147475_p(x, y, z);
        }
        if (block == Blocks.field_150350_a) {
            chunk.blocks.remove(key);
            chunk.metadata.remove(key);
        } else {
            chunk.blocks.put(key, block);
            chunk.metadata.put(key, meta & 15);
        }
        if (old != block && block.hasTileEntity(meta)) {
            TileEntity tile = block.createTileEntity(this, meta);
            if (tile != null) func_147455_a(x, y, z, tile);
        }
        return true;
    }
    /** setBlockToAir */
    public boolean func_147468_f(int x, int y, int z) { return func_147465_d(x, y, z, Blocks.field_150350_a, 0, 3); }
    /** func_147480_a (breakBlock): drops the block's items when asked, then sets air */
    public boolean func_147480_a(int x, int y, int z, boolean drop) {
        Block block = func_147439_a(x, y, z);
        if (block == Blocks.field_150350_a) return false;
        if (drop) block.func_149690_a(this, x, y, z, func_72805_g(x, y, z), 1.0F, 0);
        return func_147468_f(x, y, z);
    }

    @Override public TileEntity func_147438_o(int x, int y, int z) {
        Chunk chunk = chunks.get(chunkKey(x >> 4, z >> 4));
        TileEntity tile = chunk == null ? null : (TileEntity) chunk.field_150816_i.get(Chunk.key(x, y, z));
        return tile == null || tile.func_145837_r() ? null : tile;
    }
    /** setTileEntity: places and validates the tile; the one it replaces is invalidated */
    public void func_147455_a(int x, int y, int z, TileEntity tile) {
        if (tile == null) return;
        func_147475_p(x, y, z);
        tile.func_145834_a(this);
        tile.field_145851_c = x;
        tile.field_145848_d = y;
        tile.field_145849_e = z;
        tile.func_145829_t();
        func_72964_e(x >> 4, z >> 4).field_150816_i.put(Chunk.key(x, y, z), tile);
        field_147482_g.add(tile);
    }
    /** removeTileEntity: invalidates it */
    public void func_147475_p(int x, int y, int z) {
        Chunk chunk = chunks.get(chunkKey(x >> 4, z >> 4));
        TileEntity tile = chunk == null ? null : (TileEntity) chunk.field_150816_i.remove(Chunk.key(x, y, z));
        if (tile != null) {
            tile.func_145843_s();
            field_147482_g.remove(tile);
        }
    }

    /** markBlockForUpdate: nothing to resend in one JVM */
    public void func_147471_g(int x, int y, int z) {}
    /** markTileEntityChunkModified: chunks are always saved whole */
    public void func_147476_b(int x, int y, int z, TileEntity tile) {}
    /** func_147453_f (notify neighbours of a change): no block here reacts */
    public void func_147453_f(int x, int y, int z, Block block) {}

    /** isBlockIndirectlyGettingPowered: whether a neighbour gives weak power */
    public boolean func_72864_z(int x, int y, int z) {
        int[][] offsets = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        for (int side = 0; side < 6; side++) {
            int[] o = offsets[side];
            if (func_147439_a(x + o[0], y + o[1], z + o[2]).func_149709_b(this, x + o[0], y + o[1], z + o[2], side) > 0) return true;
        }
        return false;
    }

    /** spawnEntityInWorld */
    public boolean func_72838_d(Entity entity) {
        entity.field_70170_p = this;
        if (entity instanceof EntityPlayer && !field_73010_i.contains(entity)) field_73010_i.add(entity);
        if (!field_72996_f.contains(entity)) field_72996_f.add(entity);
        return true;
    }
    /** getPlayerEntityByName */
    public EntityPlayer func_72924_a(String name) {
        for (Object player : field_73010_i) {
            if (((EntityPlayer) player).func_70005_c_().equals(name)) return (EntityPlayer) player;
        }
        return null;
    }

    /** getTotalWorldTime */
    public long func_82737_E() { return totalTime; }

    /** tick: advances the time by one tick */
    public void func_72835_b() {
        totalTime++;
    }

    /**
     * updateEntities: ticks every valid tile entity and drops invalid ones, then updates the server players: each
     * one's open container sends what changed (detectAndSendChanges).
     */
    public void func_72939_s() {
        for (Object value : new ArrayList<>(field_147482_g)) {
            TileEntity tile = (TileEntity) value;
            if (tile.func_145837_r()) {
                field_147482_g.remove(tile);
            } else if (tile.canUpdate()) {
                tile.func_145845_h();
            }
        }
        for (Object player : new ArrayList<>(field_73010_i)) {
            if (player instanceof EntityPlayerMP server) server.field_71070_bA.func_75142_b();
        }
    }
}
