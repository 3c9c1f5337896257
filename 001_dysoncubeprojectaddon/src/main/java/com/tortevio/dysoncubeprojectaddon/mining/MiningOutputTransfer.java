/*
 * Static helpers that move mined output into neighbours: insert places an item stack into an
 * inventory and returns how many items it placed, and fill pushes a fluid stack into a handler and
 * returns the amount accepted. Neither method changes the offered stack's size, so callers
 * subtract the returned count themselves.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.IFluidHandler;

/** Helper for moving mining output into item inventories and fluid handlers. */
public final class MiningOutputTransfer {
    private MiningOutputTransfer() {}

    /**
     * Merges into existing compatible stacks before using empty slots, honoring per-side access
     * and each inventory's own stack-size rules.
     */
    public static int insert(IInventory target, ItemStack offered, ForgeDirection face) {
        ISidedInventory sided = target instanceof ISidedInventory ? (ISidedInventory) target : null;
        int[] slots;
        if (sided != null) {
            // A sided inventory exposes only the slots for this face; null means no access from
            // it.
            slots = sided.func_94128_d(face.ordinal());
            if (slots == null) return 0;
        } else {
            // A plain inventory offers every slot in index order.
            slots = new int[target.func_70302_i_()];
            for (int index = 0; index < slots.length; index++) slots[index] = index;
        }

        int remaining = offered.field_77994_a;
        // Pass 0 tops up stacks already present, pass 1 fills empty slots, so partial stacks are
        // filled first.
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int slot : slots) {
                // Slot numbers outside the inventory's size are ignored.
                if (slot < 0 || slot >= target.func_70302_i_()) continue;
                ItemStack current = target.func_70301_a(slot);
                if ((pass == 0 && current == null) || (pass == 1 && current != null)) continue;
                // Merging requires the same item and damage plus equal NBT tags.
                if (current != null && (!current.func_77969_a(offered)
                        || !ItemStack.func_77970_a(current, offered))) continue;

                // The slot limit is the smaller of the inventory and item limits: limits 64 and 16
                // with 10 already present and 20 remaining give an amount of 6.
                int limit = Math.min(target.func_70297_j_(), offered.func_77976_d());
                int existing = current == null ? 0 : current.field_77994_a;
                int amount = Math.min(remaining, limit - existing);
                if (amount <= 0) continue;

                ItemStack incoming = offered.func_77946_l();
                incoming.field_77994_a = amount;
                // Both checks see only the added amount, not the final slot total.
                if (!target.func_94041_b(slot, incoming)) continue;
                if (sided != null && !sided.func_102007_a(slot, incoming, face.ordinal())) continue;
                // The written stack replaces the slot's contents, so it carries the old count plus
                // the new amount.
                incoming.field_77994_a = existing + amount;
                target.func_70299_a(slot, incoming);
                // Count only what the slot actually holds afterwards.
                ItemStack observed = target.func_70301_a(slot);
                if (observed != null && offered.func_77969_a(observed)
                        && ItemStack.func_77970_a(offered, observed)) {
                    // Only the observed gain counts, capped at the amount, so inventories that
                    // clamp or ignore the write are not over-credited.
                    remaining -= Math.max(0, Math.min(amount, observed.field_77994_a - existing));
                }
                if (remaining == 0) break;
            }
        }
        // The inventory is marked dirty only if something moved.
        if (remaining != offered.field_77994_a) target.func_70296_d();
        return offered.field_77994_a - remaining;
    }

    /** Simulates before filling so partial-support fluid handlers cannot overdraw the source. */
    static int fill(IFluidHandler target, FluidStack offered, ForgeDirection face) {
        if (!target.canFill(face, offered.getFluid())) return 0;
        // The prediction is capped at the offered amount even if the handler reports more.
        int predicted = Math.min(offered.amount, target.fill(face, offered.copy(), false));
        if (predicted <= 0) return 0;
        FluidStack transfer = offered.copy();
        transfer.amount = predicted;
        // The real fill may accept less than the simulation reported.
        int accepted = target.fill(face, transfer, true);
        // The result is clamped to between 0 and the prediction.
        return Math.max(0, Math.min(predicted, accepted));
    }

}
