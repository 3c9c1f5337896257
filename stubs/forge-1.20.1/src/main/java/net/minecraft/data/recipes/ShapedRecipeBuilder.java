// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Builds a shaped crafting recipe for a data run: pattern rows, what each key character stands for
 * (an item or an item tag) and the result. Every key must be used by the pattern and every pattern
 * character (other than space) must have a key.
 */
public class ShapedRecipeBuilder {
    private final RecipeCategory category;
    private final Item result;
    private final int count;
    private final List<String> rows = new ArrayList<>();
    private final Map<Character, JsonObject> key = new LinkedHashMap<>();

    public ShapedRecipeBuilder(RecipeCategory category, ItemLike result, int count) {
        this.category = category;
        this.result = result.m_5456_();
        this.count = count;
    }

    private ShapedRecipeBuilder define(Character symbol, JsonObject value) {
        if (key.containsKey(symbol)) throw new IllegalArgumentException("Symbol '" + symbol + "' is already defined!");
        if (symbol == ' ') throw new IllegalArgumentException("Symbol ' ' (whitespace) is reserved and cannot be defined");
        key.put(symbol, value);
        return this;
    }

    public ShapedRecipeBuilder m_126127_(Character symbol, ItemLike item) {
        JsonObject value = new JsonObject();
        value.addProperty("item", BuiltInRegistries.f_257033_.m_7981_(item.m_5456_()).toString());
        return define(symbol, value);
    }

    public ShapedRecipeBuilder m_206416_(Character symbol, TagKey<Item> tag) {
        JsonObject value = new JsonObject();
        value.addProperty("tag", tag.location().toString());
        return define(symbol, value);
    }

    public ShapedRecipeBuilder m_126130_(String row) {
        if (!rows.isEmpty() && row.length() != rows.get(0).length()) throw new IllegalArgumentException("Pattern must be the same width on every line!");
        rows.add(row);
        return this;
    }

    public void m_176498_(Consumer<FinishedRecipe> consumer) {
        m_126140_(consumer, BuiltInRegistries.f_257033_.m_7981_(result));
    }

    public void m_126140_(Consumer<FinishedRecipe> consumer, ResourceLocation id) {
        validate(id);
        JsonObject data = new JsonObject();
        data.addProperty("category", category.name().toLowerCase(java.util.Locale.ROOT));
        JsonArray pattern = new JsonArray();
        rows.forEach(pattern::add);
        data.add("pattern", pattern);
        JsonObject keys = new JsonObject();
        key.forEach((symbol, value) -> keys.add(String.valueOf(symbol), value));
        data.add("key", keys);
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("item", BuiltInRegistries.f_257033_.m_7981_(result).toString());
        if (count > 1) resultJson.addProperty("count", count);
        data.add("result", resultJson);
        // The finished recipe carries no advancement, which the game's builder makes from its
        // unlock criteria.
        consumer.accept(new FinishedRecipe() {
            @Override
            public void m_7917_(JsonObject json) {
                data.entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
            }

            @Override
            public ResourceLocation m_6445_() {
                return id;
            }

            @Override
            public ResourceLocation m_6637_() {
                return new ResourceLocation("minecraft", "crafting_shaped");
            }
        });
    }

    /**
     * No unlock criterion is checked here; the game's builder throws when a recipe has no way of
     * being obtained.
     */
    private void validate(ResourceLocation id) {
        if (rows.isEmpty()) throw new IllegalStateException("No pattern is defined for shaped recipe " + id + "!");
        java.util.Set<Character> unused = new java.util.HashSet<>(key.keySet());
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != ' ' && !key.containsKey(c)) throw new IllegalStateException("Pattern in recipe " + id + " uses undefined symbol '" + c + "'");
                unused.remove(c);
            }
        }
        if (!unused.isEmpty()) throw new IllegalStateException("Ingredients are defined but not used in pattern for recipe " + id);
    }
}
