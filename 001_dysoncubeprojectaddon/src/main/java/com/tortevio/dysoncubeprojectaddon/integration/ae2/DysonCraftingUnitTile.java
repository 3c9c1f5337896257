package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.tile.crafting.TileCraftingStorageTile;

import net.minecraft.item.ItemStack;

// Crafting storage tile that reports unbounded storage once placed in a world.
public final class DysonCraftingUnitTile extends TileCraftingStorageTile {
    protected ItemStack getItemFromTile(final Object target) {
        // Null while the tile has no world.
        return field_145850_b == null ? null : new ItemStack(func_145838_q());
    }

    public long getStorageBytes() {
        // Reports 0 until the tile has a world, then Long.MAX_VALUE.
        return field_145850_b == null ? 0L : Long.MAX_VALUE;
    }
}
