/*
 * A crafting-unit block that keeps its DysonCraftingUnitType so static helpers can classify any
 * block state. isSymbolicUnit matches every such block; the other two checks also test the stored
 * capability, and DysonCpuListFlags.forCpu uses them to set its flags.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.block.crafting.CraftingUnitBlock;

import net.minecraft.world.level.block.state.BlockState;

public final class DysonCraftingUnitBlock extends CraftingUnitBlock {
	private final DysonCraftingUnitType dysonType;

	public DysonCraftingUnitBlock(DysonCraftingUnitType type) {
		super(type);
		// The type goes to the parent and is kept here too, because the helpers read its
		// capability.
		this.dysonType = type;
	}

	public DysonCraftingUnitType dysonType() {
		return dysonType;
	}

	public static boolean isSymbolicUnit(BlockState state) {
		return state.m_60734_() instanceof DysonCraftingUnitBlock;
	}

	public static boolean isSymbolicCraftingUnit(BlockState state) {
		return state.m_60734_() instanceof DysonCraftingUnitBlock unit && unit.dysonType.isSymbolicCrafting();
	}

	public static boolean isSymbolicParallelUnit(BlockState state) {
		return state.m_60734_() instanceof DysonCraftingUnitBlock unit && unit.dysonType.isSymbolicParallel();
	}
}
