/*
 * Builds a display snapshot from a mining inventory and an array of staged stacks. The total adds
 * every staged stack count to the inventory's exact total. Entries come first from inventory ids
 * in iteration order, each with its staged count for the same id added, then from staged ids not
 * yet listed, and stop at nine. Amounts are formatted with CosmicMiningHubTile.formatQuantity.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;

import sonar.fluxnetworks.api.energy.BigNumber;

/// Summary of up to nine warehouse entries and the total item count, including staged stacks.
final class MiningWarehouseView {

    /**
     * ids, icons and amounts are parallel lists with at most nine entries; add appends to all
     * three, so they stay the same length.
     */
    final List<String> ids = new ArrayList<>(9);
    final List<ItemStack> icons = new ArrayList<>(9);
    final List<String> amounts = new ArrayList<>(9);
    BigNumber total;

    static MiningWarehouseView capture(AbsoluteMiningInventory inventory, ItemStack[] staged) {
        MiningWarehouseView view = new MiningWarehouseView();
        BigDecimal total = inventory.exactTotalItems();
        Map<String, ItemStack> stagedIcons = new LinkedHashMap<>();
        Map<String, Long> stagedCounts = new LinkedHashMap<>();
        for (int slot = 0; slot < staged.length; slot++) {
            ItemStack stack = staged[slot];
            if (stack == null || stack.field_77994_a <= 0) {
                continue;
            }
            // A stack with NBT or no id gets a per-slot key such as "#3", so it is counted
            // separately for its slot.
            String id = stagedId(stack, slot);
            // The first stack seen for an id supplies its icon, and counts for the same id are
            // summed.
            stagedIcons.putIfAbsent(id, stack);
            stagedCounts.merge(id, (long) stack.field_77994_a, Long::sum);
            total = total.add(BigDecimal.valueOf(stack.field_77994_a));
        }
        view.total = new BigNumber(total);

        for (String id : inventory.itemIds()) {
            if (view.ids.size() == 9) {
                break;
            }
            // extractItem(id, 1L, true) supplies the icon. An id that returns null is skipped and
            // does not use one of the nine places.
            ItemStack icon = inventory.extractItem(id, 1L, true);
            if (icon == null) {
                continue;
            }
            view.add(id, icon, new BigNumber(inventory.exactItemAmount(id)
                    .add(BigDecimal.valueOf(stagedCounts.getOrDefault(id, 0L)))));
        }
        for (Map.Entry<String, ItemStack> entry : stagedIcons.entrySet()) {
            if (view.ids.size() == 9) {
                break;
            }
            String id = entry.getKey();
            // Staged ids that are already listed were counted in the inventory pass, so only new
            // ids are added here, with their staged count alone.
            if (!view.ids.contains(id)) {
                view.add(id, entry.getValue(), BigNumber.valueOf(stagedCounts.get(id)));
            }
        }
        return view;
    }

    /// Keys a staged stack by its item id, or by its slot when it carries NBT or has no id.
    static String stagedId(ItemStack stack, int slot) {
        String id = AbsoluteMiningInventory.itemId(stack);
        return stack.func_77942_o() || id == null ? "#" + slot : id;
    }

    private void add(String id, ItemStack stack, BigNumber amount) {
        ItemStack icon = stack.func_77946_l();
        // Sets the count on the func_77946_l result to 1 before storing it as the icon.
        icon.field_77994_a = 1;
        ids.add(id);
        icons.add(icon);
        amounts.add(CosmicMiningHubTile.formatQuantity(amount));
    }
}
