/*
 * Converts a workbench material plan into display rows with text quantities and a status, pages
 * those rows into JSON replies and validates replies when they are received. from sorts the rows
 * by item token. Plan.page fills pages greedily, up to 24 rows and 23000 characters of row JSON,
 * and throws for an out-of-range page or an oversize payload. decode returns null for anything
 * malformed. count keeps full precision for values that do not fit a long, while compactCount
 * shortens them.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.stacks.AEItemKey;

import com.google.gson.Gson;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchMaterialPlan;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.resources.ResourceLocation;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

public final class BatchPlanPreview {
    public static final int MAX_JSON_LENGTH = 30000;
    /**
     * Age limit in ticks that BatchPreviewSession uses to decide whether a stored plan can still
     * be served.
     */
    public static final int MAX_AGE_TICKS = 100;
    public static final int MAX_PAGE_ROWS = 24;

    private static final Gson JSON = new Gson();

    private BatchPlanPreview() {
    }

    public static Plan from(WorkbenchMaterialPlan<AEItemKey> plan) {
        // Sorting by the token string gives a stable order, so the same plan always splits into
        // the same pages.
        List<Material> rows = plan.materials().stream()
                .map(material -> new Material(
                        BatchItemIdentity.token(material.key()).toString(),
                        compactCount(material.needed()),
                        compactCount(material.available()),
                        compactCount(material.missing()),
                        compactCount(material.craftable())
                ))
                .sorted(Comparator.comparing(Material::item))
                .toList();
        // A plan whose inner plan is incomplete reports "inputs"; BatchPreviewSession.ready
        // accepts only "ready".
        return new Plan(plan.plan().isComplete() ? "ready" : "inputs", rows);
    }

    static String count(CraftingQuantity quantity) {
        if (quantity.isZero()) {
            return "0";
        }
        BigNumber value = quantity.toFluxValue();
        OptionalLong finite = value.getExactEnergyLong();
        if (finite.isPresent()) {
            return Long.toString(finite.getAsLong());
        }
        // Strip the energy unit suffix from the full-precision representation.
        String calculation = value.toCalculationString();
        // The stripped suffix is three characters, the space included; text without it passes
        // through unchanged.
        return calculation.endsWith(" FE")
                ? calculation.substring(0, calculation.length() - 3)
                : calculation;
    }

    static String compactCount(CraftingQuantity quantity) {
        if (quantity.isZero()) {
            return "0";
        }
        BigNumber value = quantity.toFluxValue();
        OptionalLong finite = value.getExactEnergyLong();
        if (finite.isPresent()) {
            return Long.toString(finite.getAsLong());
        }
        // Unlike count, values beyond a long are shortened with NumberUtils.getCompactBigNumber
        // instead of showing every digit.
        return NumberUtils.getCompactBigNumber(value);
    }

    public static Response decode(String json) {
        if (json == null || json.isBlank() || json.length() > MAX_JSON_LENGTH) {
            return null;
        }
        try {
            Response response = JSON.fromJson(json, Response.class);
            // Checks only presence and sizes: page within [0, pages), at most 24 rows and no more
            // than total, non-null strings, and item tokens no longer than
            // BatchItemIdentity.MAX_TOKEN_LENGTH. The status and id values are not otherwise
            // restricted.
            return response != null
                    && response.rows() != null
                    && response.rows().size() <= MAX_PAGE_ROWS
                    && response.page() >= 0
                    && response.pages() >= 1
                    && response.page() < response.pages()
                    && response.id() != null
                    && response.output() != null
                    && response.amount() != null
                    && response.status() != null
                    && response.total() >= response.rows().size()
                    && response.rows().stream().noneMatch(row ->
                    row == null
                            || row.item() == null
                            || row.item().length() > BatchItemIdentity.MAX_TOKEN_LENGTH
                            || row.needed() == null
                            || row.available() == null
                            || row.missing() == null
                            || row.craftable() == null)
                    ? response
                    : null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    public static String error(
            String id,
            String output,
            String amount,
            String status
    ) {
        // Page 0 of 1 with total 0 and no rows, a shape decode accepts as long as the strings are
        // not null.
        return JSON.toJson(new Response(
                id,
                output,
                amount,
                status,
                0,
                1,
                0,
                List.of()
        ));
    }

    public record Plan(String status, List<Material> rows) {
        public Plan {
            // List.copyOf makes the rows unmodifiable and throws on a null list or a null element.
            rows = List.copyOf(rows);
        }

        public String page(
                String id,
                String output,
                String amount,
                int requestedPage
        ) {
            List<List<Material>> pages = new ArrayList<>();
            List<Material> current = new ArrayList<>();
            int size = 0;
            for (Material row : rows) {
                int rowSize = JSON.toJson(row).length();
                // A page closes when it already holds 24 rows or when the next row would push it
                // past 23000 characters. This leaves room under the 30000 limit for the id,
                // output, amount and status strings.
                if (!current.isEmpty()
                        && (current.size() == MAX_PAGE_ROWS
                        || size + rowSize > 23000)) {
                    pages.add(List.copyOf(current));
                    current.clear();
                    size = 0;
                }
                // Checked after the flush, so a single row too large even for an empty page
                // throws.
                if (rowSize > 23000) {
                    throw new IllegalArgumentException(
                            "material preview exceeds page budget"
                    );
                }
                current.add(row);
                size += rowSize;
            }
            // An empty plan still gets one empty page, so page 0 is always valid.
            if (!current.isEmpty() || pages.isEmpty()) {
                pages.add(List.copyOf(current));
            }
            // Here an out-of-range page is an error, not clamped: 50 small rows form pages of 24,
            // 24 and 2, so page 3 throws.
            if (requestedPage < 0 || requestedPage >= pages.size()) {
                throw new IllegalArgumentException("invalid material preview page");
            }
            String json = JSON.toJson(new Response(
                    id,
                    output,
                    amount,
                    status,
                    requestedPage,
                    pages.size(),
                    rows.size(),
                    pages.get(requestedPage)
            ));
            // Long id, output or amount strings can still push the reply past the limit even when
            // the rows fit their budget.
            if (json.length() > MAX_JSON_LENGTH) {
                throw new IllegalArgumentException
                        ("preview payload too large");
            }
            return json;
        }
    }

    public record Response(
            String id,
            String output,
            String amount,
            String status,
            int page,
            int pages,
            int total,
            List<Material> rows
    ) {
    }

    public record Material(
            String item,
            String needed,
            String available,
            String missing,
            String craftable
    ) {
        public AEItemKey key() {
            // As with order rows, the token is re-parsed, and a null from tryParse goes on to
            // BatchItemIdentity.resolve.
            return BatchItemIdentity.resolve(ResourceLocation.tryParse(item));
        }
    }
}
