/*
 * Describes an item store that ore processing draws inputs from: listing entries, reading exact
 * amounts, exact extraction with a simulate flag, and bulk restore. By default the transactional
 * methods give no identity and no receipts and refuse every hold or apply, so an implementation
 * supports transactions only by overriding them. beginBatch and endBatch do nothing by default.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

public interface OreProcessingInputInventory {
    List<AbsoluteMiningInventory.ExactEntry> itemEntries();

    BigNumber getItemAmount(ResourceLocation itemId);

    BigNumber extractItemExact(ResourceLocation itemId, BigNumber amount, boolean simulate);

    boolean restoreItems(Map<ResourceLocation, BigNumber> items);

    default UUID processingInputIdentity() {
        return null;
    }

    default OreProcessingInputTransactions.Receipt processingInputReceipt(UUID transactionId) {
        return null;
    }

    default boolean retainProcessingInput(UUID transactionId, boolean hold) {
        return false;
    }

    default boolean applyProcessingInput(
            UUID transactionId, ResourceLocation itemId,
            BigNumber requested, OreProcessingInputTransactions.Action action) {
        return false;
    }

    default void beginBatch() {
    }

    default void endBatch() {
    }
}
