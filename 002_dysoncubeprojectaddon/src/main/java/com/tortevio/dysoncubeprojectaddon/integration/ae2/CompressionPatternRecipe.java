package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.core.definitions.AEItems;

import com.google.gson.JsonObject;
import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.math.BigInteger;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A blank AE2 pattern and one compressed item, anywhere in the grid and nothing else, craft a compression pattern
 * whose target (DCPAttachments.AE2_COMPRESSION_TARGET) is one of that item: the pattern then compresses nine of it
 * into the next level. Only the blank is used up; the compressed item stays in the grid.
 */
public final class CompressionPatternRecipe implements CraftingRecipe {
    private final ResourceLocation id;

    public CompressionPatternRecipe(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        return targetSlot(grid) >= 0;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess registries) {
        int slot = targetSlot(grid);
        return slot < 0 ? ItemStack.f_41583_ : encode(grid.m_8020_(slot));
    }

    /** The compressed item is given back in its slot, so crafting takes only the blank. */
    @Override
    public NonNullList<ItemStack> m_7457_(CraftingContainer grid) {
        NonNullList<ItemStack> remaining = CraftingRecipe.super.m_7457_(grid);
        int slot = targetSlot(grid);
        if (slot >= 0) remaining.set(slot, grid.m_8020_(slot).m_255036_(1));
        return remaining;
    }

    /**
     * The slot of the grid's one compressed item, or -1 unless the grid holds exactly one blank pattern and one
     * compressed item. The blank is tested first, so a stack passing both tests counts as the blank.
     */
    private static int targetSlot(CraftingContainer grid) {
        int target = -1;
        boolean blank = false;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (!blank && AEItems.BLANK_PATTERN.is(stack)) {
                blank = true;
            } else if (target < 0 && stack.m_41720_() instanceof CompressedItem) {
                target = slot;
            } else {
                return -1;
            }
        }
        return blank ? target : -1;
    }

    private static ItemStack encode(ItemStack target) {
        ItemStack pattern = new ItemStack(AE2Integration.COMPRESSION_PATTERN.get());
        DCPAttachments.AE2_COMPRESSION_TARGET.set(pattern, target.m_255036_(1));
        return pattern;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }

    /** Shown with a level-one compressed sail as its target. */
    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return encode(CompressedItem.withLevel(DCPContent.Items.COMPRESSED_SAIL.get(), BigInteger.ONE));
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return AE2Integration.COMPRESSION_PATTERN_SERIALIZER.get();
    }

    /** The target is any compressed item, which the recipe book can't list. */
    @Override
    public boolean m_5598_() {
        return true;
    }

    /** Reads {@code {"type": "dysoncubeproject_addon:compression_pattern"}}: the recipe has no settings. */
    public static final class Serializer implements RecipeSerializer<CompressionPatternRecipe> {
        @Override
        public CompressionPatternRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new CompressionPatternRecipe(id);
        }

        @Override
        public CompressionPatternRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            return new CompressionPatternRecipe(id);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, CompressionPatternRecipe recipe) {
        }
    }
}
