/*
 * Builds one page of at most six pending orders from an oldest-first list and shows the newest
 * first. It also defines the stream codec that carries that page. Quantities travel as decimal
 * strings capped in length. The decoder checks that page, pages, total and row count agree before
 * it reads any rows. It also checks that each row has a pending state and non-negative kind
 * counts, and it throws IOException otherwise.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.container.sync.StreamCodec;
import appeng.container.sync.StreamCodecs;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

import sonar.fluxnetworks.api.energy.BigNumber;

/** Bounded page of pending orders for synchronization. */
final class DysonWorkbenchOrderPage {
    /**
     * The row count is sent as one unsigned byte, so the page size must stay at 255 or below.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * The same cap is applied by the writer and the reader, so an over-long count fails before it
     * is sent.
     */
    private static final int MAX_COUNT_LENGTH = 4096;
    /**
     * The writer and reader lambdas must keep their fields in exactly the same order and width.
     */
    static final StreamCodec<DysonWorkbenchOrderPage> CODEC = StreamCodecs.of(
            "DysonWorkbenchOrderPage",
            (buffer, page) -> {
                buffer.writeInt(page.page);
                buffer.writeInt(page.pages);
                buffer.writeInt(page.total);
                buffer.writeByte(page.rows.size());
                for (final Row row : page.rows) {
                    buffer.writeLong(row.id.getMostSignificantBits());
                    buffer.writeLong(row.id.getLeastSignificantBits());
                    ByteBufUtils.writeUTF8String(buffer, row.output);
                    ByteBufUtils.writeUTF8String(buffer, checkedCount(row.amount));
                    // The state travels as its ordinal, so reordering the State constants changes
                    // what old and new peers decode.
                    buffer.writeByte(row.state.ordinal());
                    ByteBufUtils.writeUTF8String(buffer, checkedCount(row.remaining));
                    buffer.writeInt(row.outputKinds);
                    buffer.writeInt(row.refundKinds);
                }
            },
            buffer -> {
                final int page = buffer.readInt();
                final int pages = buffer.readInt();
                final int total = buffer.readInt();
                // An unsigned byte, from 0 to 255. The check below limits it further to PAGE_SIZE.
                final int count = buffer.readUnsignedByte();
                // Reject headers that do not describe a consistent page.
                if (page < 0 || pages <= page || count > PAGE_SIZE
                        || total < count
                        || pages != Math.max(1L, (total + (long) PAGE_SIZE - 1L) / PAGE_SIZE)
                        || count != Math.min(PAGE_SIZE, total - (long) page * PAGE_SIZE)) {
                    // Example: total 13 requires pages = ceil(13/6) = 3, so page 2 must carry
                    // min(6, 13 - 12) = 1 row. Total 0 requires pages 1 and count 0. The long
                    // arithmetic keeps page * PAGE_SIZE from overflowing.
                    throw new IOException("Invalid order page");
                }
                // values() returns a fresh array on each call, so it is fetched once outside the
                // loop.
                final DysonWorkbenchOrders.State[] states = DysonWorkbenchOrders.State.values();
                final List<Row> rows = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    final UUID id = new UUID(buffer.readLong(), buffer.readLong());
                    final String output = ByteBufUtils.readUTF8String(buffer);
                    final String amount = readCount(buffer);
                    final int stateIndex = buffer.readUnsignedByte();
                    // Only pending states are accepted here, matching what of() is given.
                    if (stateIndex >= states.length || !states[stateIndex].pending()) {
                        throw new IOException("Invalid order state");
                    }
                    final String remaining = readCount(buffer);
                    final int outputKinds = buffer.readInt();
                    final int refundKinds = buffer.readInt();
                    if (outputKinds < 0 || refundKinds < 0) {
                        throw new IOException("Invalid order details");
                    }
                    rows.add(new Row(id, output, amount, states[stateIndex], remaining,
                            outputKinds, refundKinds));
                }
                return new DysonWorkbenchOrderPage(page, pages, total, rows);
            });

    final int page;
    final int pages;
    final int total;
    final List<Row> rows;

    private DysonWorkbenchOrderPage(final int page, final int pages, final int total,
            final List<Row> rows) {
        this.page = page;
        this.pages = pages;
        this.total = total;
        // The rows are exposed through a read-only view so that decoded pages cannot be edited.
        this.rows = Collections.unmodifiableList(rows);
    }

    /**
     * Clamps requested into 0 to pages - 1, so an out-of-range or negative request shows the
     * nearest page. Example: with 8 orders and requested 5, pages is 2 and page is 1. Indices 6
     * and 7 then read orders.get(1) and orders.get(0).
     */
    static DysonWorkbenchOrderPage of(final int requested,
            final List<DysonWorkbenchOrders.Order> orders) {
        final int pages = Math.max(1, (orders.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        final int page = Math.max(0, Math.min(requested, pages - 1));
        final List<Row> rows = new ArrayList<>(PAGE_SIZE);
        // Newest orders first.
        for (int i = page * PAGE_SIZE; i < Math.min(orders.size(), (page + 1) * PAGE_SIZE); i++) {
            final DysonWorkbenchOrders.Order order = orders.get(orders.size() - i - 1);
            // The remaining column is the quantity still owed of the requested output only, or
            // zero once it is delivered. The two kind counts are the sizes of the remaining and
            // escrow maps.
            rows.add(new Row(order.id, order.output, count(order.requested), order.state,
                    count(order.remaining.getOrDefault(
                            order.output, DysonStorageAmount.ZERO).planning()),
                    order.remaining.size(), order.escrow.size()));
        }
        return new DysonWorkbenchOrderPage(page, pages, orders.size(), rows);
    }

    /**
     * Uses the exact long when the value fits. Otherwise it uses the calculation string without
     * its " FE" suffix. If that is still over 4096 characters, it falls back to
     * DysonWorkbenchPreview.display.
     */
    private static String count(final CraftingQuantity amount) {
        final BigNumber value = amount.toFluxValue();
        final OptionalLong finite = value.getExactEnergyLong();
        if (finite.isPresent()) {
            return Long.toString(finite.getAsLong());
        }
        final String display = value.toCalculationString();
        // Strip the energy unit suffix.
        final String unit = " FE";
        final String count = display.endsWith(unit)
                ? display.substring(0, display.length() - unit.length()) : display;
        return count.length() <= MAX_COUNT_LENGTH
                ? count : DysonWorkbenchPreview.display(amount);
    }

    private static String readCount(final ByteBuf buffer) throws IOException {
        final String display = ByteBufUtils.readUTF8String(buffer);
        return checkedCount(display);
    }

    /**
     * Rejects empty strings as well as over-long ones, so every count on the wire has at least one
     * character.
     */
    private static String checkedCount(final String display) throws IOException {
        if (display.isEmpty() || display.length() > MAX_COUNT_LENGTH) {
            throw new IOException("Invalid order count display length");
        }
        return display;
    }

    /**
     * Holds display-ready values for one order, with counts already turned into strings.
     */
    static final class Row {
        final UUID id;
        final String output;
        final String amount;
        final DysonWorkbenchOrders.State state;
        final String remaining;
        final int outputKinds;
        final int refundKinds;

        private Row(final UUID id, final String output, final String amount,
                final DysonWorkbenchOrders.State state, final String remaining,
                final int outputKinds, final int refundKinds) {
            this.id = id;
            this.output = output;
            this.amount = amount;
            this.state = state;
            this.remaining = remaining;
            this.outputKinds = outputKinds;
            this.refundKinds = refundKinds;
        }
    }
}
