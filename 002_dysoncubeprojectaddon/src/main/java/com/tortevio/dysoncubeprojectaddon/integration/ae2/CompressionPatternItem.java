/*
 * An AE2 encoded-pattern item whose two decode entry points both end in
 * CompressionPatternDetails.decode. A stack is first turned into an AEItemKey.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.crafting.pattern.EncodedPatternItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Encoded pattern item whose patterns decode as compression pattern details. */
public final class CompressionPatternItem extends EncodedPatternItem {
    public CompressionPatternItem(Item.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public IPatternDetails decode(ItemStack stack, Level level, boolean autoRecovery) {
        AEItemKey key = AEItemKey.of(stack);
        // A stack that yields no key returns null without reaching the key-based decode.
        return key == null ? null : decode(key, level);
    }

    @Nullable
    @Override
    public IPatternDetails decode(AEItemKey key, Level level) {
        return CompressionPatternDetails.decode(key, level);
    }
}
