/*
 * Builds a paged materials preview for a workbench crafting plan, and defines the wire formats for
 * the client's query and the server's answer. `from` takes a batch plan, a stock map and a recipe
 * map, adds up required and craftable amounts per item in insertion order, and cuts out one page
 * of at most 32 rows. Each amount in a row is a string produced by `display`. `status` makes an
 * empty one-page preview that carries only a message. Each codec writes its fields in a fixed
 * order that its reader follows, so the writer and reader must be changed together.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.storage.data.IAEItemStack;
import appeng.container.sync.StreamCodec;
import appeng.container.sync.StreamCodecs;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.PlanningFallback;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchBatchPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchRecipe;

import cpw.mods.fml.common.network.ByteBufUtils;

import dev.yhh.fluxnetworksultimateaddon.client.BigNumberDisplayFormatter;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import sonar.fluxnetworks.api.energy.BigNumber;

final class DysonWorkbenchPreview {
    /**
     * Rows per page. The decoder also uses this as its limit on the row count, which is written as
     * a single byte.
     */
    private static final int PAGE_SIZE = 32;

    /**
     * Query wire order is serial, page, output and amount. The reader passes the values to the
     * Query constructor in that same order.
     */
    static final StreamCodec<Query> QUERY = StreamCodecs.of(
        "DysonWorkbenchQuery",
        (buf, value) -> {
            buf.writeInt(value.serial);
            buf.writeInt(value.page);
            ByteBufUtils.writeUTF8String(buf, value.output);
            ByteBufUtils.writeUTF8String(buf, value.amount);
        },
        buf -> new Query(
            buf.readInt(),
            buf.readInt(),
            ByteBufUtils.readUTF8String(buf),
            ByteBufUtils.readUTF8String(buf)
        ));

    static final StreamCodec<DysonWorkbenchPreview> RESPONSE = StreamCodecs.of(
        "DysonWorkbenchPreview",
        (buf, value) -> {
            buf.writeInt(value.serial);
            buf.writeInt(value.page);
            buf.writeInt(value.pages);
            ByteBufUtils.writeUTF8String(buf, value.status);
            // The row count takes one byte. Previews built here have at most PAGE_SIZE rows (zero
            // for `status`), so the count fits.
            buf.writeByte(value.rows.size());
            for (Material row : value.rows) {
                ByteBufUtils.writeUTF8String(buf, row.itemToken);
                ByteBufUtils.writeUTF8String(buf, row.required);
                ByteBufUtils.writeUTF8String(buf, row.available);
                ByteBufUtils.writeUTF8String(buf, row.missing);
                ByteBufUtils.writeUTF8String(buf, row.craftable);
            }
        },
        buf -> {
            int serial = buf.readInt();
            int page = buf.readInt();
            int pages = buf.readInt();
            String status = ByteBufUtils.readUTF8String(buf);
            // The count is read unsigned. A count above PAGE_SIZE, or a page outside 0 to pages-1,
            // makes decoding fail instead of building an inconsistent preview. For example,
            // pages=3 with page=3 is rejected.
            int count = buf.readUnsignedByte();
            if (count > PAGE_SIZE || page < 0 || pages <= page) throw new IOException("Invalid workbench page");
            List<Material> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                rows.add(new Material(
                    ByteBufUtils.readUTF8String(buf),
                    ByteBufUtils.readUTF8String(buf),
                    ByteBufUtils.readUTF8String(buf),
                    ByteBufUtils.readUTF8String(buf),
                    ByteBufUtils.readUTF8String(buf)
                ));
            }
            return new DysonWorkbenchPreview(serial, page, pages, status, rows);
        });

    final int serial;
    final int page;
    final int pages;
    final String status;
    final List<Material> rows;

    private DysonWorkbenchPreview(int serial, int page, int pages, String status, List<Material> rows) {
        this.serial = serial;
        this.page = page;
        this.pages = pages;
        this.status = status;
        // The list is copied and wrapped so the preview's rows cannot change after construction.
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    static DysonWorkbenchPreview status(int serial, String status) {
        return new DysonWorkbenchPreview(serial, 0, 1, status, Collections.emptyList());
    }

    static DysonWorkbenchPreview from(
        Query query,
        WorkbenchBatchPlan<IAEItemStack> plan,
        Map<IAEItemStack, CraftingQuantity> stock,
        Map<String, WorkbenchRecipe<IAEItemStack>> recipes) {
        // Insertion order keeps the target first and gives every page the same stable row order.
        Map<IAEItemStack, CraftingQuantity> required = new LinkedHashMap<>();
        Map<IAEItemStack, CraftingQuantity> crafted = new LinkedHashMap<>();
        required.put(plan.target(), plan.requestedAmount());
        // For each recipe id and its run count, the output amount times the count goes into
        // `crafted`, and each input amount times the count goes into `required`. For example, a
        // recipe that makes 4 and uses 2 X, run 3 times, adds 12 crafted and 6 required X. An id
        // that is not in `recipes` aborts with PlanningFallback.
        plan.recipeOperations().forEach((id, count) -> {
            WorkbenchRecipe<IAEItemStack> recipe = recipes.get(id);
            if (recipe == null) throw new PlanningFallback("preview recipe identity changed");
            crafted.merge(recipe.output(), recipe.outputAmount().multiply(count), CraftingQuantity::add);
            recipe.inputs().forEach((ingredient, amount) -> required.merge(
                ingredient,
                amount.multiply(count),
                CraftingQuantity::add));
        });
        // Ceiling division with at least one page. For example, 33 entries give (33+31)/32 = 2
        // pages.
        int pages = Math.max(1, (required.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The requested page is clamped into range. Page 5 with 2 pages becomes 1, and a negative
        // page becomes 0.
        int page = Math.min(Math.max(0, query.page), pages - 1);
        int offset = page * PAGE_SIZE;
        List<Material> rows = new ArrayList<>(PAGE_SIZE);
        int i = 0;
        // Skips the first `offset` entries, then takes up to PAGE_SIZE rows. A stock, missing or
        // crafted amount with no entry is shown as zero.
        for (Map.Entry<IAEItemStack, CraftingQuantity> entry : required.entrySet()) {
            if (i++ < offset) continue;
            IAEItemStack key = entry.getKey();
            rows.add(new Material(
                DysonWorkbenchItem.token(key),
                display(entry.getValue()),
                display(stock.getOrDefault(key, CraftingQuantity.zero())),
                display(plan.missingInputs().getOrDefault(key, CraftingQuantity.zero())),
                display(crafted.getOrDefault(key, CraftingQuantity.zero()))));
            if (rows.size() == PAGE_SIZE) break;
        }
        // The query's serial is sent back so the reply can be matched to its request. The status
        // is "ready" when the plan is complete and "inputs" otherwise.
        return new DysonWorkbenchPreview(
            query.serial,
            page,
            pages,
            plan.isComplete() ? "ready" : "inputs",
            rows);
    }

    /**
     * An exact long value is printed as plain digits. Any other value is shortened by an
     * energy-number formatter, and its trailing " FE" unit is removed.
     */
    static String display(CraftingQuantity amount) {
        BigNumber value = amount.toFluxValue();
        OptionalLong finite = value.getExactEnergyLong();
        if (finite.isPresent()) return Long.toString(finite.getAsLong());
        String display = BigNumberDisplayFormatter.compactEnergy(value);
        return display.endsWith(" FE") ? display.substring(0, display.length() - 3) : display;
    }

    /**
     * One preview row: an item token and four preformatted amount strings, in the order the codec
     * writes them.
     */
    static final class Material {
        final String itemToken;
        final String required;
        final String available;
        final String missing;
        final String craftable;

        Material(String itemToken, String required, String available, String missing, String craftable) {
            this.itemToken = itemToken;
            this.required = required;
            this.available = available;
            this.missing = missing;
            this.craftable = craftable;
        }
    }

    /**
     * A client request. The serial is echoed back in the response, and output and amount travel as
     * raw strings.
     */
    static final class Query {
        final int serial;
        final int page;
        final String output;
        final String amount;

        Query(int serial, int page, String output, String amount) {
            this.serial = serial;
            this.page = page;
            this.output = output;
            this.amount = amount;
        }
    }
}
