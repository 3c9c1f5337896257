package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.google.gson.JsonObject;
import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.math.BigInteger;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A Dyson cell crafted in a full 3x3 grid: eight level-20 compressed gold blocks around one centre piece. With
 * keepContents the cell takes the centre's whole tag, so an exact cell keeps what its bulk cell held; with
 * emptyCenter only a centre without a tag (an empty, unconfigured AE2 cell) is taken.
 */
public final class DysonCellRecipe implements CraftingRecipe {
    /** Levels are BigInteger, so the match uses equals. */
    private static final BigInteger GOLD_LEVEL = BigInteger.valueOf(20);
    private static final int CENTER = 4;

    private final ResourceLocation id;
    private final Item center;
    private final Item result;
    private final boolean keepContents;
    private final boolean emptyCenter;

    public DysonCellRecipe(ResourceLocation id, Item center, Item result, boolean keepContents, boolean emptyCenter) {
        this.id = id;
        this.center = center;
        this.result = result;
        this.keepContents = keepContents;
        this.emptyCenter = emptyCenter;
    }

    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        // Only a 3x3 grid can match; every slot must hold its piece.
        if (grid.m_39347_() != 3 || grid.m_39346_() != 3) return false;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_() || !(slot == CENTER ? acceptsCenter(stack) : acceptsGold(stack))) return false;
        }
        return true;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess registries) {
        if (!m_5818_(grid, null)) return ItemStack.f_41583_;
        ItemStack output = new ItemStack(result);
        ItemStack piece = grid.m_8020_(CENTER);
        // A centre without a tag gives the plain cell.
        if (keepContents && piece.m_41782_()) output.m_41751_(piece.m_41783_().m_6426_());
        return output;
    }

    private boolean acceptsGold(ItemStack stack) {
        return stack.m_150930_(DCPContent.Items.COMPRESSED_GOLD_BLOCK.get())
                && GOLD_LEVEL.equals(CompressedItem.getLevel(stack));
    }

    private boolean acceptsCenter(ItemStack stack) {
        return stack.m_150930_(center) && (!emptyCenter || !stack.m_41782_());
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width >= 3 && height >= 3;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return new ItemStack(result);
    }

    /** The grid as shown: level-20 gold in the ring, the centre piece in the middle. */
    @Override
    public NonNullList<Ingredient> m_7527_() {
        Ingredient gold = Ingredient.m_43927_(CompressedItem.withLevel(DCPContent.Items.COMPRESSED_GOLD_BLOCK.get(), GOLD_LEVEL));
        NonNullList<Ingredient> ingredients = NonNullList.m_122780_(9, gold);
        ingredients.set(CENTER, Ingredient.m_43929_(center));
        return ingredients;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return AE2Integration.DYSON_CELL_SERIALIZER.get();
    }

    /** Hidden from the recipe book, as JEI's Dyson cell page lists these. */
    @Override
    public boolean m_5598_() {
        return true;
    }

    /**
     * Reads {@code {"type": "dysoncubeproject_addon:dyson_cell", "center": id, "result": id, "keep_contents": bool,
     * "empty_center": bool}}; both flags default to false.
     */
    public static final class Serializer implements RecipeSerializer<DysonCellRecipe> {
        @Override
        public DysonCellRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new DysonCellRecipe(id, item(new ResourceLocation(json.get("center").getAsString())),
                    item(new ResourceLocation(json.get("result").getAsString())),
                    json.has("keep_contents") && json.get("keep_contents").getAsBoolean(),
                    json.has("empty_center") && json.get("empty_center").getAsBoolean());
        }

        @Override
        public DysonCellRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            return new DysonCellRecipe(id, item(buffer.m_130281_()), item(buffer.m_130281_()), buffer.readBoolean(),
                    buffer.readBoolean());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, DysonCellRecipe recipe) {
            buffer.m_130085_(BuiltInRegistries.f_257033_.m_7981_(recipe.center));
            buffer.m_130085_(BuiltInRegistries.f_257033_.m_7981_(recipe.result));
            buffer.writeBoolean(recipe.keepContents);
            buffer.writeBoolean(recipe.emptyCenter);
        }

        private static Item item(ResourceLocation id) {
            if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item " + id);
            return BuiltInRegistries.f_257033_.m_7745_(id);
        }
    }
}
