/*
 * Splits a player's pending batch requests into pages of display rows, capped at six rows and at
 * 24000 characters of row JSON, and encodes the chosen page with status "ready". error builds the
 * status-only replies. decode checks any received reply against the same row and paging rules and
 * returns null for every rejected or malformed input instead of throwing. prepare keeps the
 * requests parallel to their rows, so a caller can map a shown row back to its request.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.stacks.AEItemKey;

import com.google.gson.Gson;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.world.DysonBatchRequestSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class BatchOrderPage {
    public static final int PAGE_SIZE = 6;
    public static final int MAX_JSON_LENGTH = 30000;
    public static final int MAX_FIELD_LENGTH = 4096;

    /**
     * Keeps the row text below the 30000-character payload limit, leaving the rest for the
     * response fields, brackets and separators.
     */
    private static final int PAGE_BUDGET = 24000;
    private static final Gson JSON = new Gson();

    private BatchOrderPage() {
    }

    static View prepare(
            List<DysonBatchRequestSavedData.Request> pending,
            int requestedPage
    ) {
        if (requestedPage < 0) {
            throw new IllegalArgumentException("invalid order page");
        }

        List<List<Row>> pages = new java.util.ArrayList<>();
        List<List<DysonBatchRequestSavedData.Request>> requests =
                new java.util.ArrayList<>();
        List<Row> currentRows = new java.util.ArrayList<>();
        List<DysonBatchRequestSavedData.Request> currentRequests =
                new java.util.ArrayList<>();
        int currentLength = 0;
        for (DysonBatchRequestSavedData.Request request : pending) {
            Row row = new Row(
                    request.id().toString(),
                    request.output().toString(),
                    BatchPlanPreview.count(request.requested()),
                    request.state().name(),
                    BatchPlanPreview.count(request.remaining().getOrDefault(
                            request.output(),
                            CraftingQuantity.zero()
                    )),
                    request.remaining().size(),
                    request.escrow().size()
            );
            // valid also rejects a request whose state is not pending. An unknown state name makes
            // State.valueOf throw, so one undisplayable order fails the whole page.
            if (!valid(row)) {
                throw new IllegalArgumentException(
                        "order exceeds display field budget"
                );
            }
            int rowLength = JSON.toJson(row).length();
            // Start a new page when the row count or the serialized size budget is reached.
            if (!currentRows.isEmpty()
                    && (currentRows.size() == PAGE_SIZE
                    || currentLength + rowLength > PAGE_BUDGET)) {
                pages.add(List.copyOf(currentRows));
                requests.add(List.copyOf(currentRequests));
                currentRows.clear();
                currentRequests.clear();
                currentLength = 0;
            }
            // Checked after any flush, so a row too large even for an empty page throws rather
            // than being placed alone.
            if (rowLength > PAGE_BUDGET) {
                throw new IllegalArgumentException("order exceeds page budget");
            }
            currentRows.add(row);
            currentRequests.add(request);
            currentLength += rowLength;
        }
        // Adding a page when none exist guarantees at least one page. An empty pending list yields
        // a single empty page 0, and the clamp below never reaches -1.
        if (!currentRows.isEmpty() || pages.isEmpty()) {
            pages.add(List.copyOf(currentRows));
            requests.add(List.copyOf(currentRequests));
        }

        // Out-of-range requests clamp to the last page: 13 small rows fill pages of 6, 6 and 1, so
        // a request for page 5 returns page 2.
        int selectedPage = Math.min(requestedPage, pages.size() - 1);
        return new View(
                selectedPage,
                pages.size(),
                pending.size(),
                requests.get(selectedPage),
                pages.get(selectedPage)
        );
    }

    static String encode(String id, View view) {
        String json = JSON.toJson(new Response(
                id,
                "ready",
                view.page(),
                view.pages(),
                view.total(),
                view.rows()
        ));
        if (json.length() > MAX_JSON_LENGTH) {
            throw new IllegalArgumentException("order page exceeds payload budget");
        }
        return json;
    }

    public static String error(String status) {
        // Builds exactly the shape decode accepts for non-ready statuses: empty id, page 0 of 1,
        // total 0 and no rows.
        return JSON.toJson(new Response("", status, 0, 1, 0, List.of()));
    }

    public static Response decode(String json) {
        if (json == null || json.isBlank() || json.length() > MAX_JSON_LENGTH) {
            return null;
        }
        try {
            Response response = JSON.fromJson(json, Response.class);
            // These checks apply to every status: page within [0, pages), no more rows than a page
            // holds or than total, unique row ids and every row valid. Exceptions from parsing,
            // UUID.fromString or State.valueOf end in the catch below and yield null.
            if (response == null
                    || response.status() == null
                    || response.id() == null
                    || response.rows() == null
                    || response.rows().size() > PAGE_SIZE
                    || response.page() < 0
                    || response.pages() < 1
                    || response.page() >= response.pages()
                    || response.total() < response.rows().size()
                    || response.rows().stream().map(Row::id).distinct().count()
                    != response.rows().size()
                    || response.rows().stream().anyMatch(row -> !valid(row))) {
                return null;
            }
            if (response.status().equals("ready")) {
                // Because && binds tighter than ||, this reads: a zero total must be a single
                // empty page 0, and a positive total needs rows and no more pages than orders. For
                // example, total 3 with pages 4 is rejected.
                if (uuid(response.id())
                        && (response.total() != 0
                        || response.rows().isEmpty()
                        && response.page() == 0
                        && response.pages() == 1)
                        && (response.total() <= 0
                        || !response.rows().isEmpty()
                        && response.pages() <= response.total())
                ) {
                    return response;
                }
                return null;
            }
            // Error replies are accepted only for these three statuses and only in the exact shape
            // that error builds.
            if (List.of("network", "invalid", "busy")
                    .contains(response.status())
                    && response.id().isEmpty()
                    && response.total() == 0
                    && response.rows().isEmpty()
                    && response.page() == 0
                    && response.pages() == 1) {
                return response;
            }
            return null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Accepts only a row that prepare could have built: canonical UUID id, non-blank text fields
     * of at most 4096 characters, and a state name of at most 32 characters naming a pending
     * state. It also requires non-negative counts and an item that parses as a resource location
     * with a non-empty path.
     */
    private static boolean valid(Row row) {
        if (row == null
                || !uuid(row.id())
                || !field(row.item())
                || !field(row.amount())
                || !field(row.remaining())
                || row.state() == null
                || row.state().length() > 32
                || row.outputKinds() < 0
                || row.refundKinds() < 0) {
            return false;
        }
        ResourceLocation item = ResourceLocation.tryParse(row.item());
        if (item == null || item.getPath().isEmpty()) {
            return false;
        }
        return DysonBatchRequestSavedData.State.valueOf(row.state()).pending();
    }

    private static boolean field(String value) {
        return value != null
                && !value.isBlank()
                && value.length() <= MAX_FIELD_LENGTH;
    }

    /**
     * The round trip through UUID.toString accepts only the canonical lowercase hyphenated form.
     * Malformed text makes fromString throw, which decode catches.
     */
    private static boolean uuid(String value) {
        return value != null
                && value.length() == 36
                && UUID.fromString(value).toString().equals(value);
    }

    public record Response(
            String id,
            String status,
            int page,
            int pages,
            int total,
            List<Row> rows
    ) {
        /**
         * Copies the rows into an unmodifiable list; a null list is left for decode to reject.
         */
        public Response {
            if (rows != null) {
                rows = List.copyOf(rows);
            }
        }
    }

    public record Row(
            String id,
            String item,
            String amount,
            String state,
            String remaining,
            int outputKinds,
            int refundKinds
    ) {
        /**
         * Parses the item id at read time. tryParse yields null for an unparsable id, and that
         * null is passed on to BatchItemIdentity.resolve as is.
         */
        public AEItemKey key() {
            return BatchItemIdentity.resolve(ResourceLocation.tryParse(item));
        }
    }

    /**
     * requests and rows share order and length and cover only the selected page, while total
     * counts every pending request.
     */
    record View(
            int page,
            int pages,
            int total,
            List<DysonBatchRequestSavedData.Request> requests,
            List<Row> rows
    ) {
    }
}
