package com.tortevio.dysoncubeprojectaddon.recipe;

import com.google.gson.JsonObject;
import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.math.BigInteger;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * With a base item (base-only), nine base items craft level 1 of the compressed item. Without
 * one, nine equal compressed items of one level craft one item of the next level.
 */
public final class CompressionRecipe implements CraftingRecipe {
    private static final int INPUT_COUNT = 9;

    private final ResourceLocation id;
    private final Item item;
    private final Item base;

    public CompressionRecipe(ResourceLocation id, Item item, Item base) {
        this.id = id;
        this.item = item;
        this.base = base;
    }

    /** The compressed item this recipe makes. */
    public Item item() {
        return item;
    }

    /** True for the recipe that packs the base item into level 1. */
    public boolean baseOnly() {
        return base != null;
    }

    /** The base item, or null for the level-raising recipe. */
    public Item baseItem() {
        return base;
    }

    @Override
    public boolean m_5818_(CraftingContainer input, Level level) {
        // Matching reuses result building, so both apply the same rules.
        return !result(input).m_41619_();
    }

    @Override
    public ItemStack m_5874_(CraftingContainer input, RegistryAccess registries) {
        return result(input);
    }

    /** Empty unless all nine slots of a full grid hold the same single-kind ingredient. */
    private ItemStack result(CraftingContainer input) {
        if (input.m_6643_() != INPUT_COUNT) return ItemStack.f_41583_;
        ItemStack first = input.m_8020_(0);
        Item ingredient = base != null ? base : item;
        if (first.m_41619_() || !first.m_150930_(ingredient)) return ItemStack.f_41583_;
        for (int slot = 1; slot < INPUT_COUNT; slot++) {
            ItemStack stack = input.m_8020_(slot);
            // Compressed inputs must also share the first stack's tag, so all nine share a level.
            if (stack.m_41619_() || !stack.m_150930_(ingredient)
                    || base == null && !ItemStack.m_150942_(first, stack)) {
                return ItemStack.f_41583_;
            }
        }
        if (base != null) return CompressedItem.withLevel(item, BigInteger.ONE);
        ItemStack output = first.m_255036_(1);
        DCPAttachments.COMPRESSION_LEVEL.set(output, CompressedItem.getLevel(first).add(BigInteger.ONE));
        return output;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width >= 3 && height >= 3;
    }

    /** Level 1 of the compressed item: what the base-only recipe makes. */
    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return CompressedItem.withLevel(item, BigInteger.ONE);
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return DCPContent.COMPRESSION_SERIALIZER.get();
    }

    /** Levels are unbounded, so the recipe book can't list them. */
    @Override
    public boolean m_5598_() {
        return true;
    }

    /**
     * Reads {@code {"type": "dysoncubeproject_addon:compression", "item": id, "base": id}}; without
     * "base" the recipe raises the level.
     */
    public static final class Serializer implements RecipeSerializer<CompressionRecipe> {
        @Override
        public CompressionRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Item item = item(new ResourceLocation(json.get("item").getAsString()));
            Item base = json.has("base") ? item(new ResourceLocation(json.get("base").getAsString())) : null;
            return new CompressionRecipe(id, item, base);
        }

        @Override
        public CompressionRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            Item item = item(buffer.m_130281_());
            Item base = buffer.readBoolean() ? item(buffer.m_130281_()) : null;
            return new CompressionRecipe(id, item, base);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, CompressionRecipe recipe) {
            buffer.m_130085_(BuiltInRegistries.f_257033_.m_7981_(recipe.item));
            buffer.writeBoolean(recipe.base != null);
            if (recipe.base != null) buffer.m_130085_(BuiltInRegistries.f_257033_.m_7981_(recipe.base));
        }

        private static Item item(ResourceLocation id) {
            if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item " + id);
            return BuiltInRegistries.f_257033_.m_7745_(id);
        }
    }
}
