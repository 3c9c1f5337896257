/*
 * A block item whose tooltip adds one capability line after the inherited lines. The capability
 * passed at construction picks the translation key. CRAFTING gives the crafting-unit text and
 * PARALLEL gives the parallel-unit text, and both pass DysonAlephSymbol.create() as the format
 * argument.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class DysonCraftingUnitItem extends BlockItem {
	private final DysonCraftingUnitType.Capability capability;

	public DysonCraftingUnitItem(Block block, Item.Properties properties, DysonCraftingUnitType.Capability capability) {
		super(block, properties);
		this.capability = capability;
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		// The parent's lines are added first, so the capability line ends the tooltip.
		super.m_7373_(stack, level, tooltip, flag);
		if (capability == DysonCraftingUnitType.Capability.CRAFTING) {
			tooltip.add(Component.m_237110_("tooltip.dysoncubeproject_addon.dyson_crafting_unit.capability",
					DysonAlephSymbol.create()));
		} else {
			tooltip.add(Component.m_237110_("tooltip.dysoncubeproject_addon.dyson_parallel_unit.capability",
					DysonAlephSymbol.create()));
		}
	}
}
