/*
 * Adapts a Dyson storage cell stack to the ore processing cell input interface. open() returns
 * null for any other item. Reads and quotes use an inventory over the original stack, and quotes
 * only simulate. prepareDebit applies every requested debit to a copy and returns that copy, or
 * the empty stack if any debit falls short, so the original is never changed here.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingCellInput;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Reads a cell stack and stages debits on a copy, leaving the original stack untouched. */
final class DysonOreProcessingCellInput implements OreProcessingCellInput {
    private final ItemStack stack;
    private final DysonStorageCellInventory inventory;

    private DysonOreProcessingCellInput(ItemStack stack) {
        this.stack = stack;
        // This inventory wraps the original stack and is only used for listing entries and
        // simulated extraction.
        inventory = new DysonStorageCellInventory(stack, null);
    }

    static OreProcessingCellInput open(ItemStack stack) {
        if (!(stack.m_41720_() instanceof DysonBulkStorageCellItem)
                && !(stack.m_41720_() instanceof DysonStorageCellItem)) {
            return null;
        }
        return new DysonOreProcessingCellInput(stack);
    }

    @Override
    public List<AbsoluteMiningInventory.ExactEntry> entries() {
        return inventory.exactEntries().stream().map(entry ->
                new AbsoluteMiningInventory.ExactEntry(
                        entry.id(),
                        entry.amount().displayNumber())).toList();
    }

    @Override
    public BigNumber quoteDebit(ResourceLocation id, BigNumber maximum) {
        BigNumber debit = inventory.extractExact(
                id,
                DysonStorageAmount.fromLedger(maximum),
                true).exactNumber();
        // A simulated result without an exact number is quoted as zero.
        return debit == null ? BigNumber.valueOf(0L) : debit;
    }

    @Override
    public ItemStack prepareDebit(Map<ResourceLocation, BigNumber> amounts) {
        // All real extractions happen on this copy; the caller decides whether to swap it in.
        ItemStack staged = stack.m_41777_();
        DysonStorageCellInventory candidate = new DysonStorageCellInventory(staged, null);
        // Extractions are bracketed by beginBatch/endBatch; on failure the method returns before
        // endBatch and the partly debited copy is simply dropped.
        candidate.beginBatch();
        for (Map.Entry<ResourceLocation, BigNumber> entry : amounts.entrySet()) {
            DysonStorageAmount requested = DysonStorageAmount.fromLedger(entry.getValue());
            // All-or-nothing: a zero request or any shortfall on any id rejects the whole set of
            // debits.
            if (requested.isZero()
                    || candidate.extractExact(entry.getKey(), requested, false)
                            .compareTo(requested) != 0) {
                return ItemStack.f_41583_;
            }
        }
        candidate.endBatch();
        return staged;
    }
}
