/*
 * Per-CPU Dyson status for a whole crafting CPU list, keyed by positive serial, sent as a
 * PacketWritable. On the wire it is a version varint and a count varint, then one serial varint
 * and one flags byte per entry. The buffer constructor decodes through read() and then passes the
 * map to the canonical constructor, which checks it again. get returns NONE for any serial not
 * present.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.menu.guisync.PacketWritable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Companion payload to AE2's crafting CPU list sync.
 *
 * <p>Carries the Dyson unit flags of each CPU keyed by its positive serial. Every
 * frame is a full snapshot; serials that are absent report
 * {@link DysonCraftingCPUStatus#NONE}.</p>
 */
public record DysonCraftingCPUListStatus(Map<Integer, DysonCraftingCPUStatus> cpus)
        implements PacketWritable {
    public static final DysonCraftingCPUListStatus EMPTY = new DysonCraftingCPUListStatus(Map.of());
    public static final short SYNC_ID = 32_000;

    /**
     * Written first in every packet; read rejects any other value.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Caps both the stored map size and the count read from the wire, which bounds the read loop.
     */
    private static final int MAX_ENTRIES = 32_768;

    public DysonCraftingCPUListStatus {
        // The TreeMap copy sorts entries by serial, so writeToPacket emits them in ascending
        // serial order; the unmodifiable wrapper keeps the record immutable.
        cpus = Collections.unmodifiableMap(new TreeMap<>(cpus));
        // Validation runs on the copy, so both constructors are checked, for example a map
        // containing serial 0 throws.
        if (cpus.size() > MAX_ENTRIES || cpus.keySet().stream().anyMatch(serial -> serial <= 0)) {
            throw new IllegalArgumentException("Invalid Dyson CPU metadata list");
        }
    }

    public DysonCraftingCPUListStatus(FriendlyByteBuf buffer) {
        this(read(buffer));
    }

    /**
     * A missing serial reads as a CPU with no Dyson units.
     */
    public DysonCraftingCPUStatus get(int serial) {
        return this.cpus.getOrDefault(serial, DysonCraftingCPUStatus.NONE);
    }

    @Override
    public void writeToPacket(FriendlyByteBuf buffer) {
        buffer.writeVarInt(FORMAT_VERSION);
        buffer.writeVarInt(this.cpus.size());
        for (Map.Entry<Integer, DysonCraftingCPUStatus> cpu : this.cpus.entrySet()) {
            buffer.writeVarInt(cpu.getKey());
            // Four flag bits fit in one byte, which read takes back as an unsigned value.
            buffer.writeByte(cpu.getValue().flags());
        }
    }

    private static Map<Integer, DysonCraftingCPUStatus> read(FriendlyByteBuf buffer) {
        int version = buffer.readVarInt();
        // Version is checked before anything else, so a payload in another layout is not parsed
        // further.
        if (version != FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported Dyson CPU metadata version");
        }
        int count = buffer.readVarInt();
        // A negative or oversized count is rejected before any entry is read.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid Dyson CPU metadata count: " + count);
        }
        // Insertion order is irrelevant here because the constructor re-sorts into a TreeMap.
        Map<Integer, DysonCraftingCPUStatus> result = new HashMap<>();
        for (int index = 0; index < count; index++) {
            int serial = buffer.readVarInt();
            // fromFlags throws on unknown bits or on batch-available without the other three
            // flags.
            DysonCraftingCPUStatus status = DysonCraftingCPUStatus.fromFlags(buffer.readUnsignedByte());
            // putIfAbsent returns the earlier value for a repeated serial, so duplicates as well
            // as non-positive serials fail the whole packet.
            if (serial <= 0 || result.putIfAbsent(serial, status) != null) {
                throw new IllegalArgumentException("Invalid or duplicate Dyson CPU serial: " + serial);
            }
        }
        return result;
    }
}
