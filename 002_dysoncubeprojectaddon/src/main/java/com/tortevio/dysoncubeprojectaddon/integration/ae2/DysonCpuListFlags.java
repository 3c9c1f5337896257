/*
 * Records, for each crafting CPU serial, a two-bit mask saying whether that CPU's cluster holds a
 * symbolic crafting unit, a symbolic parallel unit, or both. forCpu builds one mask by scanning a
 * cluster's block entities. writeToPacket sends the map, and the buffer constructor rebuilds it
 * through read, which throws on malformed data. A serial missing from the map reads as 0.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.menu.guisync.PacketWritable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

public record DysonCpuListFlags(Map<Integer, Integer> entries) implements PacketWritable {
	public static final int CRAFTING = 1;
	public static final int PARALLEL = 1 << 1;
	public static final int SYNC_ID = 32000;
	public static final DysonCpuListFlags EMPTY = new DysonCpuListFlags(Map.of());

	private static final int MAX_ENTRIES = 32768;
	private static final int MASK = CRAFTING | PARALLEL;

	/**
	 * Map.copyOf stores an unmodifiable copy, so later edits to the caller's map never reach the
	 * record, and it rejects null keys or values.
	 */
	public DysonCpuListFlags {
		entries = Map.copyOf(entries);
	}

	public DysonCpuListFlags(FriendlyByteBuf buffer) {
		this(read(buffer));
	}

	public interface View {
		int dcpAddon$getCpuFlags(int serial);
	}

	public int get(int serial) {
		return entries.getOrDefault(serial, 0);
	}

	public static int forCpu(ICraftingCPU cpu) {
		// A CPU that is not a cluster, or a destroyed cluster, reports 0.
		if (!(cpu instanceof CraftingCPUCluster cluster) || cluster.isDestroyed()) {
			return 0;
		}

		int flags = 0;
		Iterator<CraftingBlockEntity> members = cluster.getBlockEntities();
		// Stop early once both flags have been found
		while (members.hasNext() && flags != MASK) {
			CraftingBlockEntity unit = members.next();
			// Units that fail the first check, or that now belong to another cluster, add nothing
			// to the mask.
			if (unit.m_58901_() || unit.getCluster() != cluster) {
				continue;
			}

			BlockState state = unit.m_58900_();
			if (DysonCraftingUnitBlock.isSymbolicCraftingUnit(state)) {
				flags |= CRAFTING;
			}
			if (DysonCraftingUnitBlock.isSymbolicParallelUnit(state)) {
				flags |= PARALLEL;
			}
		}
		return flags;
	}

	@Override
	public void writeToPacket(FriendlyByteBuf buffer) {
		// The wire layout is the count, then each serial followed by one byte of flags; read must
		// consume the fields in exactly this order.
		buffer.m_130130_(entries.size());
		entries.forEach((serial, flags) -> {
			buffer.m_130130_(serial);
			buffer.writeByte(flags);
		});
	}

	private static Map<Integer, Integer> read(FriendlyByteBuf buffer) {
		int size = buffer.m_130242_();
		// Capping the count at 32768 bounds the loop before any entries are read.
		if (size < 0 || size > MAX_ENTRIES) {
			throw new IllegalArgumentException("Invalid Dyson CPU list size");
		}

		Map<Integer, Integer> result = new HashMap<>();
		for (int i = 0; i < size; i++) {
			int serial = buffer.m_130242_();
			int flags = buffer.readUnsignedByte();
			// Negative serials, zero flags and bits outside MASK (e.g. 4 or 7) are rejected;
			// putIfAbsent returns the earlier value for a repeated serial, so insertion and the
			// duplicate check are one step.
			if (serial < 0 || flags == 0 || (flags & ~MASK) != 0 || result.putIfAbsent(serial, flags) != null) {
				throw new IllegalArgumentException("Invalid Dyson CPU flags");
			}
		}
		return result;
	}
}
