package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.tile.inventory.AppEngInternalInventory;

import net.minecraft.item.ItemStack;

/**
 * Interface pattern inventory: a dedicated provider accepts only dedicated patterns,
 * while any other interface accepts everything except dedicated patterns.
 */
public final class DysonPatternInventory extends AppEngInternalInventory {

    /**
     * Fixed at construction from the host type, so one inventory never switches between the two
     * rules.
     */
    private final boolean dedicated;

    public DysonPatternInventory(final DualityInterface inventoryHost, final IInterfaceHost host,
                                 final int size) {
        super(inventoryHost, size);
        this.dedicated = host instanceof DysonPatternProviderTile;
    }

    @Override
    public boolean func_94041_b(final int slot, final ItemStack itemStack) {
        // A dedicated host also limits the slot range. Other interfaces ignore the slot and
        // exclude only dedicated patterns, so a null stack passes there.
        return this.dedicated
            ? DysonPatternProviderTile.acceptsPattern(slot, itemStack)
            : !DysonPatternItem.isDedicated(itemStack);
    }
}
