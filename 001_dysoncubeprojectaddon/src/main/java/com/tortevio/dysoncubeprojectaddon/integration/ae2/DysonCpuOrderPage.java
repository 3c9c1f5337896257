/*
 * Builds and serialises one page of the active crafting jobs on a grid's CPUs. readGrid gathers a
 * row for each CraftingCPUCluster whose link activeLink accepts, sorts the rows, and cuts out the
 * requested page under a fresh random snapshot id. CODEC writes and reads the page field by field
 * in a fixed order, and the decoder rejects headers that break the page bounds. Rows are immutable
 * once built.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.sync.StreamCodec;
import appeng.container.sync.StreamCodecs;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import cpw.mods.fml.common.network.ByteBufUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** A paged snapshot of the crafting jobs running on one network's CPUs. */
final class DysonCpuOrderPage {

    private static final int PAGE_SIZE = 6;
    /**
     * The reader consumes fields in exactly the order the writer emits them, so any change must be
     * made to both sides together.
     */
    static final StreamCodec<DysonCpuOrderPage> CODEC = StreamCodecs.of(
            "DysonCpuOrderPage",
            (buffer, page) -> {
                ByteBufUtils.writeUTF8String(buffer, page.snapshot);
                buffer.writeInt(page.index);
                buffer.writeInt(page.pages);
                buffer.writeInt(page.total);
                // The row count fits in one byte because a page holds at most PAGE_SIZE rows.
                buffer.writeByte(page.rows.size());
                for (final Row row : page.rows) {
                    ByteBufUtils.writeUTF8String(buffer, row.id);
                    ByteBufUtils.writeUTF8String(buffer, row.cpu);
                    ByteBufUtils.writeUTF8String(buffer, row.name);
                    buffer.writeLong(row.amount);
                    buffer.writeBoolean(row.paused);
                }
            },
            buffer -> {
                final String snapshot = ByteBufUtils.readUTF8String(buffer);
                final int index = buffer.readInt(), pages = buffer.readInt(), total = buffer.readInt();
                final int rows = buffer.readUnsignedByte();
                // A UUID string is 36 characters long. The index must lie within pages, a page
                // holds at most six rows, and the overall total cannot be smaller than this page's
                // row count.
                if (snapshot.length() > 36 || index < 0 || index >= pages || rows > PAGE_SIZE || total < rows)
                    throw new IOException("Invalid Dyson CPU order page");
                final List<Row> values = new ArrayList<>(rows);
                for (int i = 0; i < rows; i++)
                    values.add(new Row(
                            ByteBufUtils.readUTF8String(buffer), ByteBufUtils.readUTF8String(buffer),
                            ByteBufUtils.readUTF8String(buffer), buffer.readLong(), buffer.readBoolean()));
                return new DysonCpuOrderPage(snapshot, index, pages, total, values);
            });

    final String snapshot;
    final int index, pages, total;
    final List<Row> rows;

    private DysonCpuOrderPage(final String snapshot, final int index, final int pages,
                              final int total, final List<Row> rows) {
        this.snapshot = snapshot;
        this.index = index;
        this.pages = pages;
        this.total = total;
        this.rows = Collections.unmodifiableList(rows);
    }

    static DysonCpuOrderPage readGrid(final IGrid grid, final int requested) {
        // A missing grid yields a single empty page, so the decoder's index < pages check still
        // passes.
        if (grid == null) return new DysonCpuOrderPage("", 0, 1, 0, Collections.<Row>emptyList());
        final ICraftingGrid crafting = grid.getCache(ICraftingGrid.class);
        final List<Row> rows = new ArrayList<>();
        for (final ICraftingCPU candidate : crafting.getCpus()) {
            if (!(candidate instanceof CraftingCPUCluster)) continue;
            final CraftingCPUCluster cpu = (CraftingCPUCluster) candidate;
            final ICraftingLink link = activeLink(cpu, grid);
            // CPUs without an active link, or without a final output, add no row.
            final IAEStack<?> output = link == null ? null : cpu.getFinalMultiOutput();
            if (output == null) continue;
            final String name;
            // Item outputs show their display name; any other stack type falls back to its
            // toString.
            if (output instanceof IAEItemStack) name = ((IAEItemStack) output).getItemStack().func_82833_r();
            else name = output.toString();
            rows.add(new Row(link.getCraftingID(), shorten(cpu.getName()), shorten(name),
                    output.getStackSize(), cpu.isSuspended()));
        }
        // Rows are ordered by CPU name, then crafting id, so paging stays consistent across reads
        // of unchanged state.
        rows.sort(Comparator.comparing((Row row) -> row.cpu).thenComparing(row -> row.id));
        // Ceiling division with at least one page: 13 rows give 3 pages, and a request for page 7
        // is clamped to page 2, which holds rows 12 to 12.
        final int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        final int page = Math.max(0, Math.min(requested, pages - 1));
        // Each read gets a new random snapshot id, even when the job list is unchanged.
        return new DysonCpuOrderPage(UUID.randomUUID().toString(), page, pages, rows.size(),
                rows.subList(page * PAGE_SIZE, Math.min(rows.size(), (page + 1) * PAGE_SIZE)));
    }

    /**
     * Returns the CPU's last crafting link only if the CPU is intact, active, busy, on this grid
     * and tied to a Dyson session. The link must also be neither canceled nor done; otherwise the
     * result is null.
     */
    static ICraftingLink activeLink(final CraftingCPUCluster cpu, final IGrid grid) {
        if (cpu.isDestroyed() || !cpu.isActive() || !cpu.isBusy() || cpu.getGrid() != grid
                || !(DysonCpuSessions.isSession(cpu) || DysonCpuSessions.of(cpu) != null)) return null;
        final ICraftingLink link = cpu.getLastCraftingLink();
        return link == null || link.isCanceled() || link.isDone() ? null : link;
    }

    private static String shorten(final String value) {
        // Null or empty names, for both CPUs and outputs, are shown as "CPU".
        if (value == null || value.isEmpty()) return "CPU";
        // Values are cut to 160 characters to bound the size of the encoded strings.
        return value.length() <= 160 ? value : value.substring(0, 160);
    }

    static final class Row {
        final String id, cpu, name;
        final long amount;
        final boolean paused;

        Row(final String id, final String cpu, final String name,
            final long amount, final boolean paused) {
            this.id = id;
            this.cpu = cpu;
            this.name = name;
            this.amount = amount;
            this.paused = paused;
        }
    }
}
