// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * A level run by a server. Its saved data lives in {@code <world>/<dimension folder>/data}. One
 * {@link #m_8793_ tick} advances game and day time by one, then ticks the block entities and the players in it.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ChunkGenerator generator;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, new ChunkGenerator(new BiomeSource(Set.of())));
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, false);
        this.server = server;
        this.generator = generator;
        this.dataStorage = new DimensionDataStorage(new File(dimensionFolder(server.getWorldDirectory(), dimension), "data"));
    }

    private static File dimensionFolder(File world, ResourceKey<Level> dimension) {
        if (dimension == Level.f_46428_) return world;
        if (dimension == Level.f_46429_) return new File(world, "DIM-1");
        if (dimension == Level.f_46430_) return new File(world, "DIM1");
        return new File(new File(new File(world, "dimensions"), dimension.m_135782_().m_135827_()), dimension.m_135782_().m_135815_());
    }

    @Override
    protected ChunkSource createChunkSource() {
        return new ServerChunkCache(this, generator);
    }

    @Override
    public ServerChunkCache m_7726_() {
        return (ServerChunkCache) super.m_7726_();
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return m_7726_();
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public DimensionDataStorage getDataStorage() {
        return m_8895_();
    }

    /**
     * hasTimeLeft is ignored. The real tick also runs weather, entities, chunks and scheduled
     * ticks, and it advances day time only under the daylight-cycle game rule. It leaves player
     * ticks to the players' connections, where this stub ticks the players itself.
     */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        m_46463_();
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            if (player.m_9236_() == this) player.m_8119_();
        }
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        m_8793_(hasTimeLeft);
    }
}
