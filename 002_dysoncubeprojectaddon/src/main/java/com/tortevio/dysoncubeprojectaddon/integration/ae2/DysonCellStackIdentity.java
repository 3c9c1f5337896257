/*
 * Compares a cell's cached item stack with the current one: changed is true when the current stack
 * is another object or no longer matches the cached snapshot's item and components.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import net.minecraft.world.item.ItemStack;

/// Detects both transactional replacement and an in-place component mutation.
final class DysonCellStackIdentity {
    private DysonCellStackIdentity() { }

    static boolean same(ItemStack cached, ItemStack current) {
        return cached != null
                && !cached.isEmpty()
                && !current.isEmpty()
                && ItemStack.isSameItemSameComponents(cached, current);
    }

    static boolean changed(
            ItemStack cachedSnapshot,
            ItemStack cachedReference,
            ItemStack current
    ) {
        return cachedReference != current || !same(cachedSnapshot, current);
    }
}
