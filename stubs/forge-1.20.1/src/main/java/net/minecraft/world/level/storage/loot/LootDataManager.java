// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The server's loot tables, read from the data packs' {@code loot_tables} folders; a table that fails is left out. */
public class LootDataManager implements PreparableReloadListener {
    private Map<ResourceLocation, LootTable> tables = Map.of();

    @Override
    public CompletableFuture<Void> reload(ResourceManager resources) {
        Map<ResourceLocation, LootTable> loaded = new HashMap<>();
        String directory = "loot_tables";
        for (Map.Entry<ResourceLocation, Resource> file
                : resources.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().m_215508_()) {
                loaded.put(id, LootTable.fromJson(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException e) {
                LogUtils.getLogger().error("Couldn't parse loot table {}", id, e);
            }
        }
        tables = Map.copyOf(loaded);
        return CompletableFuture.completedFuture(null);
    }

    /** The table with {@code id}, or the empty table. */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.f_79105_);
    }

    public LootTable getLootTable(ResourceLocation id) {
        return m_278676_(id);
    }
}
