package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.helpers.DualityInterface;
import appeng.tile.misc.TileInterface;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;

/**
 * The dedicated provider's tile: a stock interface tile whose pattern inventory
 * admits only dedicated patterns.
 */
public final class DysonPatternProviderTile extends TileInterface {

    /**
     * Only slots 0 to 8 take patterns. acceptsPattern rejects any other index.
     */
    public static final int PATTERN_SLOTS = 9;

    public static boolean acceptsPattern(final int slot, final ItemStack itemStack) {
        return slot >= 0 && slot < PATTERN_SLOTS && DysonPatternItem.isDedicated(itemStack);
    }

    /**
     * A dedicated provider accepts dedicated patterns only, and any other medium accepts
     * only non-dedicated patterns.
     */
    public static boolean acceptsPublication(final Object medium, final ICraftingPatternDetails details) {
        if (details == null) {
            return false;
        }
        // A medium counts as dedicated if it is this tile type itself or an interface duality
        // hosted by one.
        final boolean dedicatedMedium = medium instanceof DysonPatternProviderTile
            || medium instanceof DualityInterface
                && ((DualityInterface) medium).getHost().getTile() instanceof DysonPatternProviderTile;
        // The pattern's kind must match the medium's kind. A null pattern stack counts as
        // non-dedicated.
        return DysonPatternItem.isDedicated(details.getPattern()) == dedicatedMedium;
    }

    @Override
    public boolean pushPattern(final ICraftingPatternDetails details, final InventoryCrafting table) {
        // The check runs before the stock push, so a mismatched pattern is refused without
        // reaching the interface logic.
        return acceptsPublication(this, details) && super.pushPattern(details, table);
    }
}
