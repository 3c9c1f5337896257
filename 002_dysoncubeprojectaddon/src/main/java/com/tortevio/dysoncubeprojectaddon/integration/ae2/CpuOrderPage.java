/*
 * Encodes and validates paged JSON listings of CPU orders. encode serializes a "ready" Response
 * and runs decode on its own output, throwing if the result is too long or would be rejected.
 * decode returns null for anything it rejects. A ready page must agree exactly with its total:
 * pages is ceil(total / 6), at least 1, and each page holds the rows its position implies.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class CpuOrderPage {
    public static final int PAGE_SIZE = 6;
    public static final int MAX_JSON_LENGTH = 30_000;
    private static final int MAX_NAME_LENGTH = 1024;
    private static final int MAX_AMOUNT_LENGTH = 2048;
    private static final Gson JSON = new Gson();

    private CpuOrderPage() {
    }

    /**
     * Running decode on the encoded text means any page this class emits is one that decode
     * accepts.
     */
    static String encode(String id, int page, int pages, int total, List<Row> rows) {
        var encoded = JSON.toJson(new Response(id, "ready", page, pages, total, rows));
        if (encoded.length() > MAX_JSON_LENGTH || decode(encoded) == null) {
            throw new IllegalArgumentException("CPU order page exceeds display budget");
        }
        return encoded;
    }

    /**
     * decode accepts this envelope back only for the statuses network, invalid, busy and limit.
     */
    public static String error(String status) {
        return JSON.toJson(new Response("", status, 0, 1, 0, List.of()));
    }

    public static Response decode(String json) {
        if (json == null || json.isBlank() || json.length() > MAX_JSON_LENGTH) {
            return null;
        }
        try {
            var response = JSON.fromJson(json, Response.class);
            if (response == null || response.status() == null || response.id() == null
                    || response.rows() == null || response.rows().size() > PAGE_SIZE
                    || response.page() < 0 || response.pages() < 1
                    || response.page() >= response.pages() || response.total() < response.rows().size()) {
                return null;
            }
            // Non-ready envelopes carry no id, no rows and a single page 0.
            if (!response.status().equals("ready")) {
                return List.of("network", "invalid", "busy", "limit").contains(response.status())
                        && response.id().isEmpty() && response.page() == 0
                        && response.pages() == 1 && response.total() == 0
                        && response.rows().isEmpty()
                        ? response : null;
            }
            // With total 14, pages must be 3, and page 2 must hold 14 - 12 = 2 rows; total 0 gives
            // one page with no rows. Long arithmetic avoids overflow for large totals.
            if (!uuid(response.id()) || response.pages() != Math.max(1L,
                    ((long) response.total() + PAGE_SIZE - 1L) / PAGE_SIZE)
                    || response.rows().size() != Math.min(PAGE_SIZE,
                    response.total() - (long) response.page() * PAGE_SIZE)) {
                return null;
            }
            // Uniqueness is per CPU and order id pair, so the same order id may appear under two
            // different CPUs.
            Set<String> identities = new HashSet<>();
            for (var row : response.rows()) {
                if (row == null || !uuid(row.cpu()) || !uuid(row.id())
                        || !text(row.cpuName(), MAX_NAME_LENGTH)
                        || !text(row.itemName(), MAX_NAME_LENGTH)
                        || !text(row.amount(), MAX_AMOUNT_LENGTH)
                        || !identities.add(row.cpu() + "|" + row.id())) {
                    return null;
                }
            }
            return response;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    private static boolean text(String value, int maximum) {
        return value != null && !value.isBlank() && value.length() <= maximum;
    }

    /**
     * Malformed text makes UUID.fromString throw IllegalArgumentException, which decode's
     * RuntimeException handler turns into null.
     */
    private static boolean uuid(String value) {
        return value != null && value.length() == 36
                && UUID.fromString(value).toString().equals(value);
    }

    /**
     * decode checks the string components only; suspended and cancellable are accepted as given.
     */
    public record Row(String cpu, String id, String cpuName, String itemName, String amount,
                      boolean suspended, boolean cancellable) {
    }

    /**
     * rows is copied into an unmodifiable list when present; a null list stays null so decode can
     * reject it.
     */
    public record Response(String id, String status, int page, int pages, int total, List<Row> rows) {
        public Response {
            if (rows != null) {
                rows = List.copyOf(rows);
            }
        }
    }
}
