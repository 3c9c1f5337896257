/*
 * Adds up the item amounts that can be read and extracted from a list of storage mounts, giving
 * one stock map keyed by normalized item keys and kept in insertion order. Each handler is visited
 * once by identity. Auto-crafting, unreadable and ineligible mounts are skipped.
 * DysonCellInventory mounts are read from the cell's own amounts, each confirmed by a probe and
 * counted once per backing stack, so a cell mounted through several handlers counts only once.
 * Other mounts are listed, and each entry is capped by a simulated extraction.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;
import appeng.util.IterationCounter;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.item.ItemStack;

final class DysonWorkbenchStock {
    private DysonWorkbenchStock() {}

    static Map<IAEItemStack, CraftingQuantity> collect(
        IAEStackType<IAEItemStack> itemType,
        List<IMEInventoryHandler<IAEItemStack>> mounts,
        BaseActionSource source,
        Predicate<IMEInventoryHandler<IAEItemStack>> eligible) {
        Map<IAEItemStack, CraftingQuantity> stock = new LinkedHashMap<>();
        // Keyed by the identity of the cell's backing ItemStack, and holds the item keys already
        // counted from that cell.
        Map<ItemStack, Set<IAEItemStack>> seenCellItems = new IdentityHashMap<>();
        // An identity set, so the same handler listed more than once is processed only once.
        Set<IMEInventoryHandler<IAEItemStack>> seenMounts = Collections.newSetFromMap(new IdentityHashMap<>());
        for (IMEInventoryHandler<IAEItemStack> mount : mounts) {
            if (!seenMounts.add(mount)) continue;
            if (mount.isAutoCraftingInventory()
                || !mount.getAccess().hasPermission(AccessRestriction.READ)
                || !eligible.test(mount)) {
                continue;
            }
            IMEInventory<IAEItemStack> inventory = mount.getInternal();
            if (inventory instanceof DysonCellInventory<?>) {
                @SuppressWarnings("unchecked")
                DysonCellInventory<IAEItemStack> cell =
                    (DysonCellInventory<IAEItemStack>) inventory;
                // Each cell item stack is counted once per item, even when mounted through several handlers.
                Set<IAEItemStack> counted = seenCellItems.computeIfAbsent(
                    cell.backingStack(),
                    carrier -> new HashSet<>());
                cell.forEachAmount((stack, amount) -> {
                    IAEItemStack cellKey = DysonWorkbenchPatterns.key(stack.getItemStack());
                    if (cellKey == null || counted.contains(cellKey)) return;
                    // An amount with no integer form is probed with getAvailableItem; other
                    // amounts use a simulated extraction. In both cases the key counts only if the
                    // probe returns a positive stack of the same type.
                    IAEItemStack probe = amount.asInteger() == null
                        ? mount.getAvailableItem(cellKey.copy(), IterationCounter.fetchNewId())
                        : mount.extractItems(cellKey.copy(), Actionable.SIMULATE, source);
                    if (probe != null
                        && probe.getStackSize() > 0
                        && probe.isSameType(cellKey)) {
                        // The key is marked before merging so that other handlers for the same
                        // cell skip it. The amount merged is the cell's planning amount, not the
                        // probe's size.
                        counted.add(cellKey);
                        stock.merge(cellKey, amount.planning(), CraftingQuantity::add);
                    }
                });
                continue;
            }
            // Each mount gets a fresh primitive list and a new iteration id.
            IItemList<IAEItemStack> items = mount.getAvailableItems(
                itemType.createPrimitiveList(),
                IterationCounter.fetchNewId());
            for (IAEItemStack stack : items) {
                if (stack.getStackSize() <= 0) continue;
                IAEItemStack key = DysonWorkbenchPatterns.key(stack.getItemStack());
                if (key == null) continue;
                // Simulates extracting the listed size, and the smaller of the two amounts is
                // added. For example, 64 listed and 40 extractable adds 40.
                IAEItemStack extractable = mount.extractItems(
                    key.copy().setStackSize(stack.getStackSize()),
                    Actionable.SIMULATE,
                    source);
                if (extractable != null && extractable.isSameType(key) && extractable.getStackSize() > 0) {
                    stock.merge(
                        key,
                        CraftingQuantity.of(Math.min(
                            stack.getStackSize(),
                            extractable.getStackSize())),
                        CraftingQuantity::add);
                }
            }
        }
        // Amounts of the same key from different mounts have been summed with
        // CraftingQuantity::add.
        return stock;
    }
}
