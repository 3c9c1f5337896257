// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/** Ingredients in any position: the grid's non-empty stacks must pair one to one with the ingredients. */
public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory category, ItemStack result,
                           NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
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
    public boolean m_8004_(int width, int height) {
        return width * height >= ingredients.size();
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return RecipeSerializer.f_44077_;
    }

    /** Reads {@code minecraft:crafting_shapeless}: "ingredients" in any order, and the "result". */
    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        /**
         * The game reads an optional "category" field; this stub ignores it, so every shapeless
         * recipe gets MISC.
         */
        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            for (JsonElement element : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.m_43917_(element));
            if (ingredients.isEmpty() || ingredients.size() > 9) throw new IllegalArgumentException("Wrong number of ingredients for shapeless recipe");
            String group = json.has("group") ? json.get("group").getAsString() : "";
            return new ShapelessRecipe(id, group, CraftingBookCategory.MISC,
                    ShapedRecipe.m_151274_(json.getAsJsonObject("result")), ingredients);
        }

        /**
         * The game's serializer reads and writes shapeless recipes over the network; both methods
         * here only throw.
         */
        @Override
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            throw new UnsupportedOperationException("The host syncs no recipes over the network");
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, ShapelessRecipe recipe) {
            throw new UnsupportedOperationException("The host syncs no recipes over the network");
        }
    }

    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = 0; i < grid.m_6643_(); i++) if (!grid.m_8020_(i).m_41619_()) inputs.add(grid.m_8020_(i));
        return inputs.size() == ingredients.size() && assign(inputs, 0, new boolean[ingredients.size()]);
    }

    /** Backtracking: can inputs[from..] each take a distinct unused ingredient? */
    private boolean assign(List<ItemStack> inputs, int from, boolean[] used) {
        if (from == inputs.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (!used[i] && ingredients.get(i).test(inputs.get(from))) {
                used[i] = true;
                if (assign(inputs, from + 1, used)) return true;
                used[i] = false;
            }
        }
        return false;
    }
}
