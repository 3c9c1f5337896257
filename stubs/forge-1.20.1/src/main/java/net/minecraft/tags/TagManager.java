// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * Loads the item and block tags of the data packs ({@code tags/items}, {@code tags/blocks}) into their registries.
 * Each pack's file of a tag adds its values ({@code "id"}, {@code "#tag"} or {@code {"id", "required"}}) to the
 * lower packs' unless it says {@code "replace": true}; unknown entries are left out.
 */
public class TagManager implements PreparableReloadListener {
    @Override
    public CompletableFuture<Void> reload(ResourceManager resources) {
        load(resources, "tags/items", BuiltInRegistries.f_257033_);
        load(resources, "tags/blocks", BuiltInRegistries.BLOCK);
        return CompletableFuture.completedFuture(null);
    }

    private static <T> void load(ResourceManager resources, String directory, Registry<T> registry) {
        Map<ResourceLocation, List<String>> entries = new LinkedHashMap<>();
        for (ResourceLocation file : resources.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).keySet()) {
            String path = file.m_135815_();
            ResourceLocation tag = new ResourceLocation(file.m_135827_(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            List<String> values = new ArrayList<>();
            for (Resource resource : resources.m_213829_(file)) {
                try (Reader reader = resource.m_215508_()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            entries.put(tag, values);
        }
        registry.resetTags();
        for (ResourceLocation tag : entries.keySet()) {
            registry.bindTag(TagKey.m_203882_(registry.key(), tag), resolve(tag, entries, registry, new HashSet<>()));
        }
    }

    /** The members of a tag, its nested tags expanded (a tag met again on the way adds nothing). */
    private static <T> List<T> resolve(ResourceLocation tag, Map<ResourceLocation, List<String>> entries,
            Registry<T> registry, Set<ResourceLocation> seen) {
        List<T> members = new ArrayList<>();
        if (!seen.add(tag)) return members;
        for (String value : entries.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                members.addAll(resolve(new ResourceLocation(value.substring(1)), entries, registry, seen));
            } else {
                registry.m_6612_(new ResourceLocation(value)).ifPresent(members::add);
            }
        }
        return members;
    }
}
