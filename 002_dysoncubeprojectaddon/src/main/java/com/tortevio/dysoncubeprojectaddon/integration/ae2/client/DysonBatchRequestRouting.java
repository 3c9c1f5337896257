/*
 * Decides whether a click in the item grid should open the batch-request flow instead of the
 * normal slot interaction.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import net.minecraft.world.inventory.ClickType;

public final class DysonBatchRequestRouting {
    private DysonBatchRequestRouting() {
    }

    public static boolean shouldOpenSelectedOutput(boolean selectingOutput, boolean plainItem) {
        return selectingOutput && plainItem;
    }

    public static boolean shouldOpen(
            boolean plainItem, boolean craftable, boolean emptyCarried, boolean viewOnlyCraftable,
            long storedAmount, int mouseButton, ClickType clickType, boolean movingRegion) {
        if (!plainItem || !craftable || !emptyCarried || movingRegion) {
            return false;
        }
        // && binds tighter than ||, so once the gate passes, a CLONE click always opens. A PICKUP
        // opens only with mouse button 0 when the item is view-only craftable or none is stored;
        // for example, a left click on an item with 5 stored and not view-only does not open.
        return clickType == ClickType.CLONE
                || clickType == ClickType.PICKUP
                && mouseButton == 0
                && (viewOnlyCraftable || storedAmount == 0L);
    }
}
