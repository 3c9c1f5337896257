/*
 * Exposes a mining hub's item slots as a nine-slot sided inventory so neighbouring machines can
 * pull mined items out. Every slot read, split and write is forwarded unchanged to the hub that
 * hub() finds, and with no hub the port shows no slots and empty contents. Insertion is refused
 * for every slot and side, while extraction is allowed from any slot that currently holds a stack.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;

public final class MiningItemOutputPort extends MiningOutputPort implements ISidedInventory {
    /**
     * Slot numbers pass straight through to the hub, so neighbours see the hub's slots 0 to 8.
     */
    private static final int[] SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final int[] NONE = new int[0];

    @Override public int func_70302_i_() { return SLOTS.length; }
    @Override public ItemStack func_70301_a(int slot) {
        CosmicMiningHubTile hub = hub();
        return hub == null ? null : hub.func_70301_a(slot);
    }

    @Override public ItemStack func_70298_a(int slot, int amount) {
        CosmicMiningHubTile hub = hub();
        return hub == null ? null : hub.func_70298_a(slot, amount);
    }

    @Override public void func_70299_a(int slot, ItemStack stack) {
        CosmicMiningHubTile hub = hub();
        if (hub != null) hub.func_70299_a(slot, stack);
    }

    /**
     * Returning null means no hub stack is handed back through this path.
     */
    @Override public ItemStack func_70304_b(int slot) { return null; }
    @Override public String func_145825_b() { return "tile.dysoncubeproject_addon.mining_item_output_port.name"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return 64; }
    @Override public boolean func_70300_a(EntityPlayer player) { return false; }
    @Override public void func_70295_k_() {}
    @Override public void func_70305_f() {}
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return false; }
    /**
     * With no unique hub no slots are exposed; the clone keeps callers from altering the shared
     * array.
     */
    @Override public int[] func_94128_d(int side) { return hub() == null ? NONE : SLOTS.clone(); }
    @Override public boolean func_102007_a(int slot, ItemStack stack, int side) { return false; }
    /**
     * Extraction is allowed on any side from any slot that is non-empty in the hub.
     */
    @Override public boolean func_102008_b(int slot, ItemStack stack, int side) { return func_70301_a(slot) != null; }
}
