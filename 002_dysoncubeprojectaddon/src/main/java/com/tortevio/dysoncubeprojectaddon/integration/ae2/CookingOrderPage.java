/*
 * Splits one owner's and terminal's pending cooking orders into display pages, encodes a page as
 * JSON, and strictly decodes such JSON back, returning null for anything malformed. prepare checks
 * each order, turns it into a Row of strings, and starts a new page at six rows or when the rows'
 * combined JSON length would pass the page budget. encode and error produce the two response
 * shapes. decode accepts only those shapes: a ready page whose counts fit the paging rules, or an
 * error status with an empty id and no rows. readObject, valid, resource and uuid enforce the
 * field set and text formats on both sides.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.stacks.AEItemKey;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.tortevio.dysoncubeprojectaddon.world.OreProcessingOrderJournal;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class CookingOrderPage {
    /**
     * Row limit per page; decode also rejects responses carrying more rows.
     */
    public static final int PAGE_SIZE = 6;
    /**
     * Cap on a whole response string: encode throws above it and decode returns null.
     */
    public static final int MAX_JSON_LENGTH = 30_000;
    /**
     * Longest text allowed for the item, amount, remaining and resource fields.
     */
    public static final int MAX_FIELD_LENGTH = 4_096;

    /** Maximum combined JSON length of the rows on one page. */
    private static final int PAGE_BUDGET = 24_000;
    private static final Gson JSON = new Gson();
    /**
     * The only statuses besides ready that error will emit and decode will accept.
     */
    private static final Set<String> ERROR_STATUSES = Set.of("network", "invalid", "busy");
    /**
     * Exact key sets: readObject rejects any other key, a repeated key or a missing one.
     */
    private static final Set<String> RESPONSE_FIELDS = Set.of("id", "status", "page", "pages", "total", "rows");
    private static final Set<String> ROW_FIELDS = Set.of("id", "item", "amount", "remaining", "state",
            "machineDimension", "machinePosition");

    private CookingOrderPage() {}

    /** Groups the pending orders into pages bounded by row count and row JSON length. */
    static View prepare(
            List<OreProcessingOrderJournal.Order> pending,
            UUID owner,
            UUID terminal,
            int requestedPage) {
        if (requestedPage < 0) {
            throw new IllegalArgumentException("invalid cooking order page");
        }
        List<List<OreProcessingOrderJournal.Order>> pageOrders = new ArrayList<>();
        List<List<Row>> pageRows = new ArrayList<>();
        List<OreProcessingOrderJournal.Order> orders = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        Set<UUID> ids = new HashSet<>();
        int length = 0;
        for (OreProcessingOrderJournal.Order order : pending) {
            // Every order must belong to the given owner and terminal, be in a pending stage and
            // carry an id not seen before; one bad order fails the whole call.
            if (order == null || !order.owner().equals(owner) || !order.terminal().equals(terminal)
                    || !order.stage().pending() || !ids.add(order.id())) {
                throw new IllegalArgumentException("invalid pending cooking order");
            }
            // Amounts are shown as text formatted by BatchPlanPreview.count.
            Row row = new Row(order.id().toString(), order.output().toString(),
                    BatchPlanPreview.count(order.outputAmount()),
                    BatchPlanPreview.count(order.remainingOutput()), order.stage().name(),
                    order.machineDimension().toString(), order.machinePosition());
            if (!valid(row)) {
                throw new IllegalArgumentException("cooking order exceeds display field budget");
            }
            int rowLength = JSON.toJson(row).length();
            // A page is closed before this row when it already holds six rows or this row would
            // push it past the budget; with 5,000-character rows, four fit (20,000) and the fifth
            // starts a new page. An empty page is never closed.
            if (!rows.isEmpty()
                    && (rows.size() == PAGE_SIZE || length + rowLength > PAGE_BUDGET)) {
                pageOrders.add(List.copyOf(orders));
                pageRows.add(List.copyOf(rows));
                orders.clear();
                rows.clear();
                length = 0;
            }
            // A single row longer than the budget could fit on no page.
            if (rowLength > PAGE_BUDGET) {
                throw new IllegalArgumentException("cooking order exceeds page budget");
            }
            orders.add(order);
            rows.add(row);
            length += rowLength;
        }
        // The last partial page is kept, and an empty pending list still yields one empty page, so
        // there is always at least one page.
        if (!rows.isEmpty() || pageOrders.isEmpty()) {
            pageOrders.add(List.copyOf(orders));
            pageRows.add(List.copyOf(rows));
        }
        // A request past the end shows the last page instead of failing; the total counts every
        // pending order, not only the shown page.
        int page = Math.min(requestedPage, pageOrders.size() - 1);
        return new View(page, pageOrders.size(), pending.size(), pageOrders.get(page), pageRows.get(page));
    }

    /** Encodes a ready page as JSON bounded by {@link #MAX_JSON_LENGTH}. */
    static String encode(String id, View view) {
        String json = JSON.toJson(new Response(id, "ready", view.page(), view.pages(), view.total(), view.rows()));
        // The limit covers the response envelope as well as the rows.
        if (json.length() > MAX_JSON_LENGTH) {
            throw new IllegalArgumentException("cooking order page exceeds payload budget");
        }
        return json;
    }

    public static String error(String status) {
        // Anything but a known error status, including null or ready, is reported as invalid.
        String safeStatus = status != null && ERROR_STATUSES.contains(status) ? status : "invalid";
        return JSON.toJson(new Response("", safeStatus, 0, 1, 0, List.of()));
    }

    public static Response decode(String json) {
        if (json == null || json.isBlank() || json.length() > MAX_JSON_LENGTH) {
            return null;
        }
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            // Strict mode refuses Gson's lenient forms such as unquoted names or comments.
            reader.setLenient(false);
            JsonObject encoded = readObject(reader, false);
            // Trailing content after the object makes the whole input invalid.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                return null;
            }
            Response response = JSON.fromJson(encoded, Response.class);
            // Checks for every status: at most six distinct, valid rows whose combined JSON stays
            // within the page budget, a page index inside the page count, and a total no smaller
            // than the rows shown.
            if (response == null || response.status() == null || response.id() == null || response.rows() == null
                    || response.rows().size() > PAGE_SIZE || response.page() < 0 || response.pages() < 1
                    || response.page() >= response.pages() || response.total() < response.rows().size()
                    || response.rows().stream().map(Row::id).distinct().count() != response.rows().size()
                    || response.rows().stream().anyMatch(row -> !valid(row))
                    || response.rows().stream().mapToInt(row -> JSON.toJson(row).length()).sum() > PAGE_BUDGET) {
                return null;
            }
            if (response.status().equals("ready")) {
                // A ready page must fit some real paging. A total of 0 means one empty page.
                // Otherwise the page count lies between ceil(total/6) and total, since budget
                // splits can add pages, and every other page holds one to six rows: total 13 with
                // 1 row shown allows 3 pages, as 13 ≥ 1+2 and 13 ≤ 1+2·6.
                long expectedPages = response.total() == 0 ? 1L : (response.total() + PAGE_SIZE - 1L) / PAGE_SIZE;
                if (!uuid(response.id()) || response.total() == 0
                        && (!response.rows().isEmpty() || response.page() != 0 || response.pages() != 1)
                        || response.total() > 0
                        && (response.rows().isEmpty() || response.pages() > response.total()
                                || response.pages() < expectedPages
                                || response.total() < response.rows().size() + response.pages() - 1L
                                || response.total() > response.rows().size()
                                        + (response.pages() - 1L) * PAGE_SIZE)) {
                    return null;
                }
            } else if (!ERROR_STATUSES.contains(response.status())
                    || !response.id().isEmpty()
                    || response.total() != 0
                    || !response.rows().isEmpty()
                    || response.page() != 0
                    || response.pages() != 1) {
                return null;
            }
            return response;
        } catch (IOException | RuntimeException invalid) {
            return null;
        }
    }

    private static JsonObject readObject(JsonReader reader, boolean row) throws IOException {
        Set<String> expected = row ? ROW_FIELDS : RESPONSE_FIELDS;
        Set<String> seen = new HashSet<>();
        JsonObject object = new JsonObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // An unknown or repeated name aborts parsing.
            if (!expected.contains(name) || !seen.add(name)) {
                throw new IllegalArgumentException("invalid order field");
            }
            if (!row && name.equals("rows")) {
                JsonArray rows = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    // The row limit is enforced while reading, before further rows are built.
                    if (rows.size() >= PAGE_SIZE) {
                        throw new IllegalArgumentException("too many order rows");
                    }
                    rows.add(readObject(reader, true));
                }
                reader.endArray();
                object.add(name, rows);
            } else if (row && name.equals("machinePosition")) {
                if (reader.peek() != JsonToken.NUMBER) {
                    throw new IllegalArgumentException("invalid machine position");
                }
                // The number token is read as text and parsed as a long, so a fraction or an
                // out-of-range value throws.
                object.addProperty(name, Long.parseLong(reader.nextString()));
            } else if (!row && Set.of("page", "pages", "total").contains(name)) {
                if (reader.peek() != JsonToken.NUMBER) {
                    throw new IllegalArgumentException("invalid page count");
                }
                // Page fields must be integers that fit in an int; anything else throws.
                object.addProperty(name, Integer.parseInt(reader.nextString()));
            } else {
                if (reader.peek() != JsonToken.STRING) {
                    throw new IllegalArgumentException("invalid order text");
                }
                object.addProperty(name, reader.nextString());
            }
        }
        reader.endObject();
        // Comparing the seen names with the expected set catches any missing field.
        if (!seen.equals(expected)) {
            throw new IllegalArgumentException("missing order field");
        }
        return object;
    }

    private static boolean valid(Row row) {
        // A row needs a canonical UUID id, non-blank bounded texts, resource-location item and
        // dimension, and a state of at most 32 characters.
        if (row == null || !uuid(row.id()) || !field(row.item()) || !field(row.amount())
                || !field(row.remaining()) || row.state() == null || row.state().length() > 32
                || !resource(row.item()) || !resource(row.machineDimension())) {
            return false;
        }
        try {
            // The state must name a Stage constant that is pending; an unknown name throws and is
            // rejected.
            return OreProcessingOrderJournal.Stage.valueOf(row.state()).pending();
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static boolean resource(String value) {
        if (!field(value)) {
            return false;
        }
        try {
            ResourceLocation parsed = ResourceLocation.tryParse(value);
            // The round trip demands canonical text, so "stone", which parses to
            // "minecraft:stone", is refused, as is any id with an empty namespace or path.
            return parsed != null && !parsed.getNamespace().isEmpty() && !parsed.getPath().isEmpty()
                    && parsed.toString().equals(value);
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    private static boolean field(String value) {
        return value != null && !value.isBlank() && value.length() <= MAX_FIELD_LENGTH;
    }

    private static boolean uuid(String value) {
        // Only text that UUID.toString gives back exactly passes, so upper-case hex is refused, as
        // is a UUID whose two halves are both zero.
        if (value == null || value.length() != 36) {
            return false;
        }
        try {
            UUID parsed = UUID.fromString(value);
            return parsed.toString().equals(value)
                    && (parsed.getMostSignificantBits() != 0L || parsed.getLeastSignificantBits() != 0L);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Holds the chosen page's orders and rows, together with the page index, the page count and
     * the count of all pending orders.
     */
    record View(int page, int pages, int total, List<OreProcessingOrderJournal.Order> orders, List<Row> rows) {}

    public record Response(String id, String status, int page, int pages, int total, List<Row> rows) {
        public Response {
            // Rows are copied into an unmodifiable list, and a null list is left null for decode
            // to reject.
            if (rows != null) {
                rows = List.copyOf(rows);
            }
        }
    }

    public record Row(String id, String item, String amount, String remaining, String state,
                      String machineDimension, long machinePosition) {
        /** Resolves the row's item id to an item key, or null when it is not a valid id. */
        public AEItemKey key() {
            // The item text must pass the same canonical check used by valid before it is
            // resolved; a resolve failure also yields null.
            if (!resource(item)) {
                return null;
            }
            try {
                return BatchItemIdentity.resolve(ResourceLocation.tryParse(item));
            } catch (RuntimeException invalid) {
                return null;
            }
        }
    }
}
