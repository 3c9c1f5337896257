/*
 * AE2 crafting-unit tile that always reports itself as an accelerator with value 16, and returns a
 * new ItemStack built from func_145838_q() only when field_145850_b is non-null.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.tile.crafting.TileCraftingTile;

import net.minecraft.item.ItemStack;

public final class DysonParallelUnitTile extends TileCraftingTile {

    public boolean isAccelerator() {
        return true;
    }

    public int acceleratorValue() {
        return 16;
    }

    protected ItemStack getItemFromTile(final Object obj) {
        return this.field_145850_b == null ? null : new ItemStack(this.func_145838_q());
    }
}
