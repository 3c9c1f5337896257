/*
 * Holds a target item reduced to one item, or the empty stack, and converts it to and from an item
 * stack for both the saved-data codec and the network stream codec. Because the count is always
 * one, equality and hashing depend only on the item and its components.
 */
package com.tortevio.dysoncubeprojectaddon.recipe;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class CompressionPatternTarget {
    public static final Codec<CompressionPatternTarget> CODEC =
            ItemStack.CODEC.xmap(CompressionPatternTarget::new, CompressionPatternTarget::toStack);
    public static final StreamCodec<RegistryFriendlyByteBuf, CompressionPatternTarget> STREAM_CODEC =
            ItemStack.STREAM_CODEC.map(CompressionPatternTarget::new, CompressionPatternTarget::toStack);

    private final ItemStack target;

    public CompressionPatternTarget(ItemStack target) {
        // Normalizing the count means stacks of 3 and 64 of the same item with the same components
        // produce equal targets and encode identically.
        this.target = target.isEmpty() ? ItemStack.EMPTY : target.copyWithCount(1);
    }

    public static CompressionPatternTarget empty() {
        return new CompressionPatternTarget(ItemStack.EMPTY);
    }

    public ItemStack toStack() {
        // Returns a copy so callers can change the returned stack without altering this target.
        return target.copy();
    }

    @Override
    public boolean equals(Object other) {
        // Compares item and components only, matching the item-and-components hash below.
        return this == other
                || other instanceof CompressionPatternTarget value
                && ItemStack.isSameItemSameComponents(target, value.target);
    }

    @Override
    public int hashCode() {
        return ItemStack.hashItemAndComponents(target);
    }
}
