/*
 * Server-side handler for one terminal's cooking-processing traffic, combining a preview cache
 * with an order-list session. preview parses "session|output|amount|page" and reuses a cached
 * plan, building a new one from the catalog only for page 0. submit requires a still-matching
 * preview, then clears it and passes the chosen quote and pattern to DysonCookingProcessingOrders.
 * orders, refreshOrders and act drive the order list, with act resuming or cancelling a journaled
 * order. preview, submit and act first check availability and answer "network" when the check
 * fails.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchQuantityInput;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.world.OreProcessingOrderJournal;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

final class CookingProcessingTerminalSession {
    private final CookingProcessingPreviewSession preview = new CookingProcessingPreviewSession();
    private final CookingOrderSession orders = new CookingOrderSession();

    /**
     * Always answers with a JSON string; IllegalArgumentException raised during parsing or paging
     * becomes an "invalid" error.
     */
    String preview(ServerLevel level, IGrid grid, Player player, UUID terminal, String payload,
                   int tick) {
        // Losing the network drops the cached preview, so a later page request cannot reuse a plan
        // from before the loss.
        if (!available(level, grid, player, terminal)) {
            preview.clear();
            return CookingProcessingPlanPage.error("network");
        }
        // Payload is "session|output|amount|page"
        if (payload == null || payload.length() > 4396) {
            return CookingProcessingPlanPage.error("invalid");
        }
        // The -1 limit keeps trailing empty fields, so "a|b|c|" yields four fields with an empty
        // page that Integer.parseInt then rejects.
        var fields = payload.split("\\|", -1);
        try {
            // The session id must be a canonical lowercase UUID, and the amount text is
            // length-capped before BatchQuantityInput parses it.
            if (fields.length != 4 || fields[0].length() != 36
                    || !UUID.fromString(fields[0]).toString().equals(fields[0])
                    || fields[2].length() > BatchQuantityInput.MAX_LENGTH) {
                return CookingProcessingPlanPage.error("invalid");
            }
            // The output must resolve to an item key that BatchItemIdentity accepts as a supported
            // output.
            AEItemKey output = BatchItemIdentity.resolve(ResourceLocation.tryParse(fields[1]));
            if (!BatchItemIdentity.isSupportedOutput(output)) {
                return CookingProcessingPlanPage.error("invalid");
            }
            CraftingQuantity quantity = BatchQuantityInput.parse(fields[2]);
            // A non-numeric page throws NumberFormatException, a subclass of
            // IllegalArgumentException caught below.
            var page = Integer.parseInt(fields[3]);
            if (page < 0) {
                return CookingProcessingPlanPage.error("invalid");
            }
            // The cache is keyed on the raw output and amount strings, not the parsed values, so
            // any change in the text misses it.
            var plan = preview.plan(fields[0], fields[1], fields[2], player.getUUID(),
                    terminal, grid, tick);
            // On a miss, only page 0 may start a new plan; a later page is answered "stale"
            // because its position would refer to rows of a plan that no longer exists.
            if (plan == null) {
                preview.clear();
                if (page != 0) {
                    return CookingProcessingPlanPage.error("stale");
                }
                var choices = CookingProcessingCatalog.find(level, grid, player, output, quantity);
                plan = CookingProcessingPlanPage.from(fields[1], fields[2], choices);
                if (!preview.remember(fields[0], fields[1], fields[2], player.getUUID(),
                        terminal, grid, tick, plan, choices)) {
                    return CookingProcessingPlanPage.error("invalid");
                }
            }
            // page may throw for an out-of-range page or an oversized payload; the handler below
            // also clears the cache then.
            return plan.page(fields[0], page);
        } catch (IllegalArgumentException invalid) {
            preview.clear();
            return CookingProcessingPlanPage.error("invalid");
        }
    }

    /**
     * Format checks are left to preview.select, which requires every field to match the cached
     * preview and the choice to be a canonical UUID.
     */
    DysonCookingProcessingOrders.Result submit(ServerLevel level, IGrid grid, IActionSource source,
                                               OreProcessingOrderJournal journal, Player player,
                                               UUID terminal, String payload, int tick) {
        if (!available(level, grid, player, terminal) || source == null || journal == null) {
            preview.clear();
            return DysonCookingProcessingOrders.Result.rejected("network");
        }
        // Payload is "session|output|amount|choice"
        if (payload == null || payload.length() > 4496) {
            return DysonCookingProcessingOrders.Result.rejected("invalid");
        }
        var fields = payload.split("\\|", -1);
        if (fields.length != 4) {
            return DysonCookingProcessingOrders.Result.rejected("invalid");
        }
        var selected = preview.select(fields[0], fields[1], fields[2], fields[3],
                player.getUUID(), terminal, grid, tick);
        // No matching or unexpired preview, or an unknown choice, is reported as "stale".
        if (selected == null) {
            return DysonCookingProcessingOrders.Result.rejected("stale");
        }
        // The preview is consumed before submission, so repeating the same payload gets "stale"
        // instead of a second order.
        preview.clear();
        return DysonCookingProcessingOrders.submit(level, grid, source, journal, player, terminal,
                selected.quote(), selected.pattern());
    }

    /**
     * Invalidating first forces the requested page to be built fresh rather than served from the
     * order session's cache.
     */
    String orders(OreProcessingOrderJournal journal, UUID owner, UUID terminal, IGrid grid,
                  int page, int tick) {
        orders.invalidate();
        return orders.page(journal, owner, terminal, grid, page, tick);
    }

    /**
     * Rebuilds the page the order session currently shows, as returned by orders.page().
     */
    String refreshOrders(OreProcessingOrderJournal journal, UUID owner, UUID terminal,
                         IGrid grid, int tick) {
        return orders.page(journal, owner, terminal, grid, orders.page(), tick);
    }

    boolean ordersOpen() {
        return orders.isOpen();
    }

    void closeOrders() {
        orders.clear();
    }

    /**
     * The payload limit of 90 covers two 36-character UUIDs, two separators and the six-letter
     * action, which totals 80.
     */
    DysonCookingProcessingOrders.Result act(ServerLevel level, IGrid grid, IActionSource source,
                                            OreProcessingOrderJournal journal, Player player,
                                            UUID terminal, String payload, int tick) {
        if (!available(level, grid, player, terminal) || journal == null || source == null) {
            clear();
            return DysonCookingProcessingOrders.Result.rejected("network");
        }
        // Payload is "session|order|action"
        if (payload == null || payload.length() > 90) {
            return DysonCookingProcessingOrders.Result.rejected("invalid");
        }
        var fields = payload.split("\\|", -1);
        try {
            // Only the session id's length is checked here; its full match is left to
            // orders.select, while the order id is parsed below.
            if (fields.length != 3 || fields[0].length() != 36 || fields[1].length() != 36
                    || !List.of("resume", "cancel").contains(fields[2])) {
                return DysonCookingProcessingOrders.Result.rejected("invalid");
            }
            // Malformed text makes UUID.fromString throw IllegalArgumentException, which is caught
            // and answered "invalid".
            var id = UUID.fromString(fields[1]);
            if (!id.toString().equals(fields[1])) {
                return DysonCookingProcessingOrders.Result.rejected("invalid");
            }
            var selected = orders.select(fields[0], id, journal, player.getUUID(), terminal,
                    grid, tick);
            if (selected == null) {
                return DysonCookingProcessingOrders.Result.rejected("stale");
            }
            // Cancel is allowed only in PREPARED or ACQUIRING; any later stage answers
            // "committed". Resume has no stage check here.
            if (fields[2].equals("cancel")
                    && selected.stage() != OreProcessingOrderJournal.Stage.PREPARED
                    && selected.stage() != OreProcessingOrderJournal.Stage.ACQUIRING) {
                return DysonCookingProcessingOrders.Result.rejected("committed");
            }
            // The listing is invalidated before acting so the next page shows the order's new
            // state.
            orders.invalidate();
            return fields[2].equals("cancel")
                    ? DysonCookingProcessingOrders.cancel(level, grid, source, journal,
                    player, terminal, id)
                    : DysonCookingProcessingOrders.resume(level, grid, source, journal,
                    player, terminal, id);
        } catch (IllegalArgumentException invalid) {
            return DysonCookingProcessingOrders.Result.rejected("invalid");
        }
    }

    void clear() {
        preview.clear();
        orders.clear();
    }

    /**
     * The player must stand in the given level and the grid must report power; any null argument
     * also fails.
     */
    private static boolean available(ServerLevel level, IGrid grid, Player player,
                                     UUID terminal) {
        return level != null && grid != null && player != null && terminal != null
                && player.level() == level && grid.getEnergyService().isNetworkPowered();
    }
}
