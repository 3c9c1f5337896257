package com.tortevio.dysoncubeprojectaddon.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds every registered block of the mod to {@code minecraft:mineable/pickaxe}: the blocks need the right tool for
 * their drops, and a pickaxe is that tool. DCPResourceProvider leaves this tag to this provider.
 */
public final class DCPBlockTagsProvider implements DataProvider {
    private final PackOutput output;
    private final String modId;

    public DCPBlockTagsProvider(PackOutput output, String modId) {
        this.output = output;
        this.modId = modId;
    }

    @Override
    public CompletableFuture<?> m_213708_(CachedOutput cache) {
        JsonArray values = new JsonArray();
        for (Block block : ForgeRegistries.BLOCKS) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            if (id.m_135827_().equals(modId)) values.add(id.toString());
        }
        JsonObject tag = new JsonObject();
        // Added to the tag other packs fill, not in place of it.
        tag.addProperty("replace", false);
        tag.add("values", values);
        return DataProvider.m_253162_(cache, tag,
                output.m_245114_().resolve("data/minecraft/tags/blocks/mineable/pickaxe.json"));
    }

    @Override
    public String m_6055_() {
        return "Block tags: " + modId;
    }
}
