// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.fml.ModList;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The loaded recipes by id; lookups check each recipe of a type against the inputs. A reload reads the data packs'
 * {@code recipes} folders: each file's "type" names its serializer, and a file whose Forge "conditions" don't hold
 * ({@code forge:mod_loaded}) is skipped, as is one that fails to read.
 */
public class RecipeManager implements PreparableReloadListener {
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();

    public Collection<Recipe<?>> m_44051_() {
        return Collections.unmodifiableCollection(byId.values());
    }

    public Collection<Recipe<?>> getRecipes() {
        return m_44051_();
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> result = new ArrayList<>();
        for (Recipe<?> recipe : byId.values()) if (recipe.m_6671_() == type) result.add((T) recipe);
        return result;
    }

    public <C extends Container, T extends Recipe<C>> List<T> getAllRecipesFor(RecipeType<T> type) {
        return m_44013_(type);
    }

    /** The first recipe of {@code type} that matches {@code container}. */
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (T recipe : m_44013_(type)) if (recipe.m_5818_(container, level)) return Optional.of(recipe);
        return Optional.empty();
    }

    public <C extends Container, T extends Recipe<C>> Optional<T> getRecipeFor(RecipeType<T> type, C container, Level level) {
        return m_44015_(type, container, level);
    }

    @Override
    public CompletableFuture<Void> reload(ResourceManager resources) {
        List<Recipe<?>> recipes = new ArrayList<>();
        String directory = "recipes";
        for (Map.Entry<ResourceLocation, Resource> file
                : resources.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (!conditionsHold(json)) continue;
                ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.m_6612_(type)
                        .orElseThrow(() -> new IllegalArgumentException("Invalid or unsupported recipe type '" + type + "'"));
                recipes.add(serializer.m_6729_(id, json));
            } catch (IOException | RuntimeException e) {
                LogUtils.getLogger().error("Parsing error loading recipe {}", id, e);
            }
        }
        m_44024_(recipes);
        return CompletableFuture.completedFuture(null);
    }

    private static boolean conditionsHold(JsonObject json) {
        if (!json.has("conditions")) return true;
        for (JsonElement element : json.getAsJsonArray("conditions")) {
            JsonObject condition = element.getAsJsonObject();
            String type = condition.get("type").getAsString();
            // Only forge:mod_loaded is understood, and Forge's other condition types, such as
            // forge:not or forge:item_exists, throw here. The file is then logged as a parsing
            // error and skipped, whereas Forge evaluates those conditions.
            if (!type.equals("forge:mod_loaded")) throw new IllegalArgumentException("Unknown condition type: " + type);
            if (!ModList.get().isLoaded(condition.get("modid").getAsString())) return false;
        }
        return true;
    }

    /** Replaces all recipes with {@code recipes}. */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        byId.clear();
        for (Recipe<?> recipe : recipes) byId.put(recipe.m_6423_(), recipe);
    }
}
