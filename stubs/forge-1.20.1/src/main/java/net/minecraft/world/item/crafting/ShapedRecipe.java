// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/**
 * A pattern of width x height ingredients. It matches when the pattern (or its mirror) sits anywhere in
 * the grid and every other grid slot is empty.
 */
public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> recipeItems;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> recipeItems, ItemStack result) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.recipeItems = recipeItems;
        this.result = result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    public int m_44220_() {
        return width;
    }

    public int getWidth() {
        return m_44220_();
    }

    public int m_44221_() {
        return height;
    }

    public int getHeight() {
        return m_44221_();
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return recipeItems;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return result;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess registries) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int gridWidth, int gridHeight) {
        return gridWidth >= width && gridHeight >= height;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return RecipeSerializer.f_44076_;
    }

    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        for (int dx = 0; dx <= grid.m_39347_() - width; dx++) {
            for (int dy = 0; dy <= grid.m_39346_() - height; dy++) {
                if (matches(grid, dx, dy, true) || matches(grid, dx, dy, false)) return true;
            }
        }
        return false;
    }

    /** Reads {@code {"item": id, "count": n, "nbt": snbt}} (count 1 and no tag when left out); an unknown item fails. */
    public static ItemStack m_151274_(JsonObject json) {
        ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
        if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item '" + id + "'");
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), json.has("count") ? json.get("count").getAsInt() : 1);
        if (json.has("nbt")) {
            try {
                stack.m_41751_(TagParser.m_129359_(json.get("nbt").getAsString()));
            } catch (CommandSyntaxException e) {
                throw new IllegalArgumentException("Invalid nbt tag: " + e.getMessage(), e);
            }
        }
        return stack;
    }

    /**
     * Reads {@code minecraft:crafting_shaped}: "pattern" rows of equal width, "key" from each character to an
     * ingredient (a space is an empty slot), and the "result".
     */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        /**
         * Unlike the game's serializer, this one does not trim blank border rows and columns from
         * the pattern, sets no limit of three rows or columns, and does not reject key symbols the
         * pattern never uses, so a pattern of " A " gives a 3x1 recipe here rather than a 1x1 one.
         */
        @Override
        public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            List<String> rows = new ArrayList<>();
            for (JsonElement row : json.getAsJsonArray("pattern")) rows.add(row.getAsString());
            int width = rows.get(0).length();
            NonNullList<Ingredient> items = NonNullList.m_122780_(width * rows.size(), Ingredient.f_43901_);
            JsonObject key = json.getAsJsonObject("key");
            for (int y = 0; y < rows.size(); y++) {
                if (rows.get(y).length() != width) throw new IllegalArgumentException("Invalid pattern: each row must be the same width");
                for (int x = 0; x < width; x++) {
                    String symbol = rows.get(y).substring(x, x + 1);
                    if (symbol.equals(" ")) continue;
                    if (!key.has(symbol)) throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                    items.set(x + y * width, Ingredient.m_43917_(key.get(symbol)));
                }
            }
            String group = json.has("group") ? json.get("group").getAsString() : "";
            // The game reads an optional "category" field here; this stub ignores it and gives
            // every shaped recipe MISC.
            return new ShapedRecipe(id, group, CraftingBookCategory.MISC, width, rows.size(), items,
                    m_151274_(json.getAsJsonObject("result")));
        }

        /**
         * The game's serializer reads and writes shaped recipes over the network; both methods
         * here only throw.
         */
        @Override
        public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            throw new UnsupportedOperationException("The host syncs no recipes over the network");
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, ShapedRecipe recipe) {
            throw new UnsupportedOperationException("The host syncs no recipes over the network");
        }
    }

    private boolean matches(CraftingContainer grid, int dx, int dy, boolean mirrored) {
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                int px = x - dx;
                int py = y - dy;
                Ingredient wanted = Ingredient.f_43901_;
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    wanted = recipeItems.get(mirrored ? width - px - 1 + py * width : px + py * width);
                }
                if (!wanted.test(grid.m_8020_(x + y * grid.m_39347_()))) return false;
            }
        }
        return true;
    }
}
