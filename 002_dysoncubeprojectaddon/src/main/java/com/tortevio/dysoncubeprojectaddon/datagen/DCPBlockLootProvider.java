/*
 * Writes one JSON loot table for each registered block whose namespace equals the mod id. Each
 * file goes under the pack output's data folder, at loot_tables/blocks inside that namespace. The
 * returned future completes when every write has finished, and the table's content comes from
 * dropSelf.
 */
package com.tortevio.dysoncubeprojectaddon.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Writes a loot table for each registered block of the mod in which the block drops itself (unless blown up),
 * as the 001 machines do; DCPResourceProvider leaves these tables to this provider.
 */
public final class DCPBlockLootProvider implements DataProvider {
    private final PackOutput output;
    private final String modId;

    public DCPBlockLootProvider(PackOutput output, String modId) {
        this.output = output;
        this.modId = modId;
    }

    @Override
    public CompletableFuture<?> m_213708_(CachedOutput cache) {
        // Each write runs asynchronously, so the futures are collected here and joined at the end.
        List<CompletableFuture<?>> tasks = new ArrayList<>();
        for (Block block : ForgeRegistries.BLOCKS) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            // Blocks from any other namespace are skipped.
            if (!id.m_135827_().equals(modId)) continue;
            // For a block id ns:path, the file is data/ns/loot_tables/blocks/path.json.
            tasks.add(DataProvider.m_253162_(cache, dropSelf(id), output.m_245114_().resolve("data")
                    .resolve(id.m_135827_()).resolve("loot_tables/blocks").resolve(id.m_135815_() + ".json")));
        }
        // When no block matches, the array is empty and the combined future completes at once.
        return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new));
    }

    /** One roll of the block's own item, kept only when the block survives the explosion that broke it. */
    private static JsonObject dropSelf(ResourceLocation id) {
        JsonObject entry = new JsonObject();
        entry.addProperty("type", "minecraft:item");
        entry.addProperty("name", id.toString());
        JsonObject survives = new JsonObject();
        survives.addProperty("condition", "minecraft:survives_explosion");
        JsonObject pool = new JsonObject();
        // One roll, with no extra rolls from luck.
        pool.addProperty("rolls", 1.0);
        pool.addProperty("bonus_rolls", 0.0);
        pool.add("entries", array(entry));
        // The survives_explosion condition sits on the pool, so a failed explosion check drops the
        // pool's single entry and nothing is dropped.
        pool.add("conditions", array(survives));
        JsonObject table = new JsonObject();
        table.addProperty("type", "minecraft:block");
        table.add("pools", array(pool));
        // The random sequence is named after the table's own location, for example ns:blocks/path.
        table.addProperty("random_sequence", id.m_135827_() + ":blocks/" + id.m_135815_());
        return table;
    }

    /**
     * Every array in these tables holds exactly one element, so this helper wraps just one.
     */
    private static JsonArray array(JsonObject element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    @Override
    public String m_6055_() {
        return "Block loot tables: " + modId;
    }
}
