/*
 * Builds and checks the JSON pages that describe the cooking-processing choices for one requested
 * output. `from` turns each catalog choice into a flat all-string Row whose status names the first
 * shortfall in its quote. The Plan it returns splits those rows into pages by row count and
 * serialized size, and emits one page as a "ready" Response. `decode` is the receiving side: it
 * parses a Response and returns null unless every envelope field and every row passes its length,
 * UUID and resource-location checks. `error` builds the empty envelope used for non-ready
 * statuses.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.stacks.AEItemKey;

import com.google.gson.Gson;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class CookingProcessingPlanPage {
    /**
     * Row cap per page, applied both when Plan splits rows and when decode accepts a page.
     */
    public static final int PAGE_SIZE = 5;
    /**
     * Limit on a whole response string: decode rejects longer input, and Plan.page throws rather
     * than emit a longer one.
     */
    public static final int MAX_JSON_LENGTH = 30_000;
    /**
     * Sum of serialized row lengths allowed on one page, leaving 6,000 of the 30,000 characters
     * for the envelope fields and JSON punctuation; page still checks the final length.
     */
    private static final int PAGE_BUDGET = 24_000;
    /**
     * Upper bound for every string field that decode checks, rows included.
     */
    private static final int MAX_FIELD_LENGTH = 4096;
    private static final Gson JSON = new Gson();

    private CookingProcessingPlanPage() {
    }

    /**
     * Maps choices to rows in the order given and keeps output and amount as the raw request
     * strings. Quantities are rendered through BatchPlanPreview.count, so rows carry only text.
     */
    static Plan from(String output, String amount,
                               List<CookingProcessingCatalog.Choice> choices) {
        var rows = choices.stream().map(choice -> {
            var quote = choice.quote();
            // Shortfalls are tested in a fixed priority, so a quote missing both input and energy
            // reports "inputs", not "power"; "ready" appears only when no test fires.
            var status = !quote.missingInput().isZero() ? "inputs"
                    : !quote.missingEnergyFe().isZero() ? "power"
                    : quote.quotaExceeded() ? "quota"
                    : quote.parallelExceeded() ? "parallel"
                    : "ready";
            // Machine text is "dimension@x,y,z", so a block at (10, 64, -3) in
            // "minecraft:overworld" becomes "minecraft:overworld@10,64,-3"; decode only requires
            // it to be non-blank and within 4096 characters.
            var id = String.valueOf(choice.machine().getLevel().dimension().location())
                    + "@" + choice.machine().getBlockPos().getX() + ","
                    + choice.machine().getBlockPos().getY() + ","
                    + choice.machine().getBlockPos().getZ();
            // Arguments follow Row's component order; swapping two would silently mislabel
            // columns, since every component is a String.
            return new Row(
                    choice.id().toString(),
                    BatchItemIdentity.token(quote.recipe().input()).toString(),
                    quote.recipe().recipeId().toString(), id,
                    BatchPlanPreview.count(quote.inputAmount()),
                    BatchPlanPreview.count(quote.outputAmount()),
                    BatchPlanPreview.count(quote.energyRequiredFe()),
                    BatchPlanPreview.count(CraftingQuantity.from(quote.state().available())),
                    BatchPlanPreview.count(quote.missingInput()),
                    BatchPlanPreview.count(CraftingQuantity.from(quote.state().energy())),
                    BatchPlanPreview.count(quote.missingEnergyFe()),
                    BatchPlanPreview.count(CraftingQuantity.from(quote.state().parallelAvailable())),
                    BatchPlanPreview.count(CraftingQuantity.from(quote.state().permitted())),
                    status);
        }).toList();
        return new Plan(output, amount, rows);
    }

    /**
     * Every rejection returns null instead of throwing; Gson parse failures are RuntimeExceptions
     * and land in the catch below.
     */
    public static Response decode(String json) {
        if (json == null || json.isBlank() || json.length() > MAX_JSON_LENGTH) {
            return null;
        }
        try {
            var response = JSON.fromJson(json, Response.class);
            // Checks shared by all statuses: page lies in [0, pages), total is at least the rows
            // on this page, and row ids are unique on the page.
            if (response == null || response.id() == null || response.output() == null
                    || response.amount() == null || response.status() == null
                    || response.rows() == null || response.rows().size() > PAGE_SIZE
                    || response.page() < 0 || response.pages() < 1
                    || response.page() >= response.pages() || response.total() < response.rows().size()
                    || response.rows().stream().map(Row::id).distinct().count()
                    != response.rows().size()
                    || response.rows().stream().anyMatch(row -> !valid(row))) {
                return null;
            }
            var ready = response.status().equals("ready");
            // A ready page needs a canonical UUID id, a resource-location output and a non-blank
            // amount. Total 0 must be a single empty page 0; otherwise rows must be present and
            // pages cannot exceed total, so total 7 with pages 8 fails. Any other status must be
            // one of five, with all strings empty, total 0 and one empty page.
            if (ready ? !uuid(response.id()) || !resource(response.output()) || !field(response.amount())
                    || (response.total() == 0
                    ? !response.rows().isEmpty()
                    || response.page() != 0 || response.pages() != 1
                    : response.rows().isEmpty() || response.pages() > response.total())
                    : !List.of("network", "invalid", "busy", "stale", "deferred").contains(response.status())
                    || !response.id().isEmpty() || !response.output().isEmpty()
                    || !response.amount().isEmpty() || response.total() != 0
                    || !response.rows().isEmpty() || response.page() != 0
                    || response.pages() != 1) {
                return null;
            }
            return response;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * decode accepts this envelope back only when status is network, invalid, busy, stale or
     * deferred.
     */
    public static String error(String status) {
        return JSON.toJson(new Response("", "", "", status, 0, 1, 0, List.of()));
    }

    /**
     * The id must be a canonical UUID, input and recipe must be resource locations, and the
     * remaining fields must be non-blank text; status must be one of the five values that `from`
     * produces.
     */
    private static boolean valid(Row row) {
        return row != null && uuid(row.id()) && resource(row.input())
                && resource(row.recipe())
                && field(row.machine()) && field(row.operations())
                && field(row.outputAmount()) && field(row.energy())
                && field(row.available()) && field(row.missing())
                && field(row.energyAvailable()) && field(row.energyMissing())
                && field(row.parallelAvailable()) && field(row.permitted())
                && row.status() != null
                && List.of("ready", "inputs", "power", "quota", "parallel").contains(row.status());
    }

    /**
     * tryParse yields null for text that is not a resource location; an empty path is also
     * refused, and the length cap applies to the raw string.
     */
    private static boolean resource(String value) {
        var id = value == null ? null : ResourceLocation.tryParse(value);
        return id != null && !id.getPath().isEmpty() && value.length() <= MAX_FIELD_LENGTH;
    }

    private static boolean field(String value) {
        return value != null && !value.isBlank() && value.length() <= MAX_FIELD_LENGTH;
    }

    /**
     * Requiring length 36 and an exact round trip rejects uppercase and shortened forms that
     * UUID.fromString would otherwise parse.
     */
    private static boolean uuid(String value) {
        try {
            return value != null && value.length() == 36
                    && UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * All components are strings so a row serializes as flat JSON text; inputKey turns the stored
     * input token back into an item key through BatchItemIdentity.
     */
    public record Row(String id, String input, String recipe, String machine,
                      String operations, String outputAmount, String energy, String available,
                      String missing, String energyAvailable, String energyMissing,
                      String parallelAvailable, String permitted, String status) {
        public AEItemKey inputKey() {
            return BatchItemIdentity.resolve(ResourceLocation.tryParse(input));
        }
    }

    /**
     * A null rows list stays null so decode can reject it; otherwise List.copyOf makes it
     * unmodifiable and throws on null elements.
     */
    public record Response(String id, String output, String amount, String status,
                           int page, int pages, int total, List<Row> rows) {
        public Response {
            if (rows != null) {
                rows = List.copyOf(rows);
            }
        }
    }

    /**
     * Holds every row of one preview; page can be called repeatedly for different page numbers and
     * redoes the split on each call.
     */
    static final class Plan {
        private final String output;
        private final String amount;
        private final List<Row> rows;

        private Plan(String output, String amount, List<Row> rows) {
            this.output = output;
            this.amount = amount;
            this.rows = List.copyOf(rows);
        }

        /**
         * Pages are rebuilt deterministically from the same rows, so page numbers stay consistent
         * across calls on one Plan.
         */
        String page(String id, int requestedPage) {
            if (requestedPage < 0) {
                throw new IllegalArgumentException("invalid processing-plan page");
            }
            var pages = new ArrayList<List<Row>>();
            var current = new ArrayList<Row>();
            var size = 0;
            for (var row : rows) {
                var encoded = JSON.toJson(row).length();
                // A page is closed when it already has PAGE_SIZE rows or the next row would push
                // it past the budget. With rows of 10,000 characters, two fit (20,000) and the
                // third starts a new page. The non-empty test keeps an empty page from being
                // emitted.
                if (!current.isEmpty()
                        && (current.size() == PAGE_SIZE || size + encoded > PAGE_BUDGET)) {
                    pages.add(List.copyOf(current));
                    current.clear();
                    size = 0;
                }
                // A row larger than the budget cannot fit even on its own page, so the whole
                // request fails.
                if (encoded > PAGE_BUDGET) {
                    throw new IllegalArgumentException("processing-plan row exceeds page budget");
                }
                current.add(row);
                size += encoded;
            }
            // With no rows, one empty page is still added so page 0 exists; this matches decode's
            // rule that total 0 means exactly one empty page.
            if (!current.isEmpty() || pages.isEmpty()) {
                pages.add(List.copyOf(current));
            }
            // Out-of-range requests throw; callers turn IllegalArgumentException into an "invalid"
            // error.
            if (requestedPage >= pages.size()) {
                throw new IllegalArgumentException("invalid processing-plan page");
            }
            // total counts every row of the plan, not just the rows on this page.
            var json = JSON.toJson(new Response(id, output, amount, "ready",
                    requestedPage, pages.size(), rows.size(), pages.get(requestedPage)));
            if (json.length() > MAX_JSON_LENGTH) {
                throw new IllegalArgumentException("processing-plan payload too large");
            }
            return json;
        }
    }
}
