/*
 * Lets a cell expose its measured resources, quote how much of a resource may be debited, and
 * prepare a debit from a map of balances; OreProcessingBatch.processCell quotes through
 * quoteDebit.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Access to the measured input resources held by a cell. */
public interface OreProcessingCellInput {
    List<AbsoluteMiningInventory.ExactEntry> entries();

    BigNumber quoteDebit(ResourceLocation resource, BigNumber amount);

    ItemStack prepareDebit(Map<ResourceLocation, BigNumber> balances);
}
