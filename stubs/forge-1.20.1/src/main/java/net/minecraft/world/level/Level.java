// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dimension: block states and block entities per position, a game time and a day time.
 * Every position in the build height is loaded. Placing a block that is an {@link EntityBlock} creates its
 * block entity; {@link #m_46463_()} runs the tickers those blocks give for their entities.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> OVERWORLD = f_46428_;
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));
    public static final ResourceKey<Level> END = f_46430_;
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    public final boolean f_46443_;
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private ChunkSource chunkSource;
    private final RecipeManager ownRecipes = new RecipeManager();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    private final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.isClientSide = clientSide;
    }

    protected ChunkSource createChunkSource() {
        return new ChunkSource(this);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public boolean isClientSide() {
        return m_5776_();
    }

    /** The server running this level; null on a client. */
    public MinecraftServer m_7654_() {
        return null;
    }

    public MinecraftServer getServer() {
        return m_7654_();
    }

    public RecipeManager m_7465_() {
        MinecraftServer server = m_7654_();
        return server != null ? server.m_129894_() : ownRecipes;
    }

    public RecipeManager getRecipeManager() {
        return m_7465_();
    }

    public RegistryAccess m_9598_() {
        return RegistryAccess.f_243945_;
    }

    public RegistryAccess registryAccess() {
        return m_9598_();
    }

    public ChunkSource m_7726_() {
        if (chunkSource == null) chunkSource = createChunkSource();
        return chunkSource;
    }

    public ChunkSource getChunkSource() {
        return m_7726_();
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < MIN_Y || pos.m_123342_() > MAX_Y;
    }

    public boolean m_46805_(BlockPos pos) {
        return !m_151570_(pos);
    }

    public boolean isLoaded(BlockPos pos) {
        return m_46805_(pos);
    }

    public boolean m_46749_(BlockPos pos) {
        return m_46805_(pos);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return m_46749_(pos);
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.m_49966_();
    }

    public BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    /**
     * Sets the state at {@code pos}. A different block removes the old block entity; a block that is an
     * EntityBlock gets a new one. Returns false outside the build height or when nothing changed.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        if (state.m_60795_()) blocks.remove(pos);
        else blocks.put(pos, state);
        Block oldBlock = old.m_60734_();
        if (oldBlock != state.m_60734_()) {
            oldBlock.m_6810_(old, this, pos, state, false);
            m_46747_(pos);
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.m_142194_(pos, state);
                if (created != null) m_151523_(created);
            }
        } else {
            BlockEntity entity = blockEntities.get(pos);
            if (entity != null) entity.m_155250_(state);
        }
        return true;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        return entity == null || entity.m_58901_() ? null : entity;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return m_7702_(pos);
    }

    /** Adds an entity (a dropped item, say) to this level. */
    public boolean m_7967_(net.minecraft.world.entity.Entity entity) {
        entities.add(entity);
        return true;
    }

    /** The entities added to this level (dropped items, say). */
    public Iterable<net.minecraft.world.entity.Entity> m_8583_() {
        return java.util.List.copyOf(entities);
    }

    /** Puts {@code entity} at its position (replacing any other), joins it to this level and calls onLoad. */
    public void m_151523_(BlockEntity entity) {
        BlockPos pos = entity.m_58899_();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.m_7651_();
        entity.m_142339_(this);
        entity.m_6339_();
        entity.onLoad();
    }

    public void setBlockEntity(BlockEntity entity) {
        m_151523_(entity);
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.m_7651_();
    }

    /** The block entities whose position lies in chunk (chunkX, chunkZ). */
    public Map<BlockPos, BlockEntity> blockEntitiesInChunk(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> result = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockEntity> e : blockEntities.entrySet()) {
            BlockPos pos = e.getKey();
            if (pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ && !e.getValue().m_58901_()) {
                result.put(pos, e.getValue());
            }
        }
        return result;
    }

    /** Called by a block entity's setChanged; the base level keeps everything in memory. */
    public void markBlockEntityChanged(BlockPos pos) {
    }

    /** Runs, for each block entity in placement order, the ticker its block gives. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_46463_() {
        List<BlockEntity> entities = new ArrayList<>(blockEntities.values());
        for (BlockEntity entity : entities) {
            if (entity.m_58901_() || blockEntities.get(entity.m_58899_()) != entity) continue;
            BlockState state = m_8055_(entity.m_58899_());
            if (!(state.m_60734_() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.m_142354_(this, state, entity.m_58903_());
            if (ticker != null) ticker.m_155252_(this, entity.m_58899_(), state, entity);
        }
    }

    public long m_46467_() {
        return gameTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /** Fraction of the day cycle, 0 at noon; sunrise is at day time 0 (a quarter before noon). */
    public float m_46942_(float partialTick) {
        double fraction = ((dayTime % 24000L) + partialTick) / 24000.0 - 0.25;
        return (float) (fraction - Math.floor(fraction));
    }

    /** Day while the sun is above the horizon (day time 0 to 12000 of each day). */
    public boolean m_46461_() {
        return Math.floorMod(dayTime, 24000L) < 12000L;
    }

    public boolean m_46471_() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    /** True when no block above {@code pos} up to the build limit. */
    public boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y <= MAX_Y; y++) {
            if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
