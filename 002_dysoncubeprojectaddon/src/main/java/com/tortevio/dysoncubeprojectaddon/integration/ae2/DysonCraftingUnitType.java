/*
 * A unit type whose single Capability fixes what a crafting-unit block contributes to its CPU. For
 * CRAFTING it gives Long.MAX_VALUE bytes of storage and no threads; for PARALLEL it gives 16
 * accelerator threads and no storage. The getters return values set in the constructor, and the
 * item supplier is resolved on every getItemFromType call rather than at construction.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.block.crafting.ICraftingUnitType;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public final class DysonCraftingUnitType implements ICraftingUnitType {
	public static final long MAX_STORAGE_BYTES = Long.MAX_VALUE;
	public static final int AE2_MAX_THREADS_PER_UNIT = 16;

	private final Supplier<Item> item;
	private final long storageBytes;
	private final int acceleratorThreads;
	private final Capability capability;

	public DysonCraftingUnitType(Supplier<Item> item, Capability capability) {
		// A null item supplier or capability fails here with a NullPointerException named after
		// the argument.
		this.item = Objects.requireNonNull(item, "item");
		this.capability = Objects.requireNonNull(capability, "capability");
		// For example, PARALLEL yields storageBytes 0 and acceleratorThreads 16, while CRAFTING
		// yields storageBytes Long.MAX_VALUE and acceleratorThreads 0.
		this.storageBytes = capability == Capability.CRAFTING ? MAX_STORAGE_BYTES : 0L;
		this.acceleratorThreads = capability == Capability.PARALLEL ? AE2_MAX_THREADS_PER_UNIT : 0;
	}

	@Override
	public long getStorageBytes() {
		return storageBytes;
	}

	@Override
	public int getAcceleratorThreads() {
		return acceleratorThreads;
	}

	@Override
	public Item getItemFromType() {
		return item.get();
	}

	public Capability capability() {
		return capability;
	}

	public boolean isSymbolicCrafting() {
		return capability == Capability.CRAFTING;
	}

	public boolean isSymbolicParallel() {
		return capability == Capability.PARALLEL;
	}

	public enum Capability {
		CRAFTING,
		PARALLEL
	}
}
