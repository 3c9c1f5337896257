/*
 * Serializes a recipe id plus one to nine item stacks into a compact JSON string with "recipe" and
 * "inputs" fields, and parses such a string back into this record. Both directions use the level's
 * registry access so item components encode through the codec. They apply the same rules: the
 * 16,384-character cap, the one-to-nine list size, and stacks that are either empty or of count 1.
 * Any failure returns null instead of throwing.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record DysonPatternRecipeSelection(ResourceLocation recipeId, List<ItemStack> inputs) {
    /**
     * Cap in characters. It is checked on the finished string in encode and before any parsing in
     * decode.
     */
    private static final int MAX_PAYLOAD = 16_384;

    public static String encode(Level level, ResourceLocation recipeId, List<ItemStack> inputs) {
        // A list with no entries, or with ten or more, yields null, as does any missing argument.
        if (level == null || recipeId == null || inputs == null || inputs.isEmpty() || inputs.size() > 9) {
            return null;
        }
        var operations = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        var values = new JsonArray();
        for (var input : inputs) {
            // Empty stacks are accepted and keep their position in the list. A non-empty stack
            // must have count exactly 1, so one stack of 2 makes the whole encode return null.
            if (input == null || !input.isEmpty() && input.getCount() != 1) {
                return null;
            }
            // OPTIONAL_CODEC can encode empty stacks. A codec error becomes null and aborts the
            // whole payload.
            var encoded = ItemStack.OPTIONAL_CODEC.encodeStart(operations, input).result().orElse(null);
            if (encoded == null) {
                return null;
            }
            values.add(encoded);
        }
        var payload = new JsonObject();
        payload.addProperty("recipe", recipeId.toString());
        payload.add("inputs", values);
        var result = payload.toString();
        // A valid selection whose JSON grows past 16,384 characters still yields null.
        return result.length() <= MAX_PAYLOAD ? result : null;
    }

    public static DysonPatternRecipeSelection decode(Level level, String payload) {
        if (level == null || payload == null || payload.length() > MAX_PAYLOAD) {
            return null;
        }
        try {
            // Malformed JSON, a non-object root or a missing "recipe" field all throw, and the
            // catch below turns that into null.
            var object = JsonParser.parseString(payload).getAsJsonObject();
            var rawId = object.get("recipe").getAsString();
            // Blank ids become null directly. tryParse gives null for malformed ids.
            var recipeId = rawId.isBlank() ? null : ResourceLocation.tryParse(rawId);
            var values = object.getAsJsonArray("inputs");
            if (recipeId == null || values == null || values.isEmpty() || values.size() > 9) {
                return null;
            }
            var operations = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            var inputs = new ArrayList<ItemStack>(values.size());
            for (var value : values) {
                var stack = ItemStack.OPTIONAL_CODEC.parse(operations, value).result().orElse(null);
                // The same stack rule as encode applies, so a decoded count of 2 rejects the whole
                // payload.
                if (stack == null || !stack.isEmpty() && stack.getCount() != 1) {
                    return null;
                }
                inputs.add(stack);
            }
            return new DysonPatternRecipeSelection(recipeId, List.copyOf(inputs));
        } catch (RuntimeException invalid) {
            return null;
        }
    }
}
