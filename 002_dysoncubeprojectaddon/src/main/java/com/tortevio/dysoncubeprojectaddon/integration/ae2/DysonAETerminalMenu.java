/*
 * Server side of a batch-crafting terminal built on AE2's storage menu. The client sends
 * pipe-separated action strings through one registered client action. After checking the player
 * and network, the server browses pattern outputs, previews a material plan, submits it, or lists,
 * resumes and cancels pending orders. Every reply goes through publish, which serializes a
 * DysonBatchMenuData into the synced workbenchData JSON and stamps it with a fresh random snapshot
 * id. Actions that carry a list index or confirm a preview must echo that id, so they only act on
 * what the client last saw.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEItemKey;
import appeng.api.util.DimensionalBlockPos;
import appeng.menu.guisync.GuiSync;
import appeng.menu.me.common.MEStorageMenu;
import appeng.util.Platform;

import com.google.gson.Gson;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchQuantityInput;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CompiledWorkbenchPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.PlanningFallback;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;
import com.tortevio.dysoncubeprojectaddon.world.DysonBatchRequestSavedData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

public final class DysonAETerminalMenu extends MEStorageMenu {
    /**
     * Name of the single client action; every workbench command travels under it as one string.
     */
    private static final String BATCH_ACTION = "dysonWorkbench";
    private static final Gson GSON = new Gson();
    /**
     * Rows per page for the catalog, material and order lists; used by pages and page.
     */
    private static final int ROWS_PER_PAGE = 5;
    private final DysonAETerminalPart terminal;
    /**
     * Last value returned by AE2ExactAmountSync.synchronize, handed back on the next sync call.
     */
    private String exactAmountSignature = "";
    private String snapshot = "";
    /**
     * Holds only the catalog page last published, not every match, so a select index is resolved
     * against exactly the rows the client shows.
     */
    private List<AEItemKey> options = List.of();
    /**
     * Request ids of the order page last published; resume and cancel index into this list.
     */
    private List<UUID> orders = List.of();
    /**
     * Output chosen by select or target; preview throws without it.
     */
    private AEItemKey selected;
    /**
     * Plan awaiting confirmation; catalog, orders, selectOutput and every submit attempt clear it,
     * and so does each preview once its amount has parsed.
     */
    private Preview preview;
    /**
     * Starts below zero so the first action passes the three-tick spacing check even at tick
     * counter 0 (0 - (-10) = 10).
     */
    private int lastActionTick = -10;

    /**
     * JSON of the latest DysonBatchMenuData, kept in step with the client through AE2's GuiSync
     * slot 21.
     */
    @GuiSync(21) public String workbenchData = "";

    public DysonAETerminalMenu(MenuType<DysonAETerminalMenu> menuType, int containerId, Inventory playerInventory, DysonAETerminalPart host) {
        super(menuType, containerId, playerInventory, host);
        terminal = host;
        // Binds the action name, so a string sent from the client with sendWorkbenchAction runs
        // onWorkbenchAction with that string.
        registerClientAction(BATCH_ACTION, String.class, this::onWorkbenchAction);
    }

    public void sendWorkbenchAction(String action) {
        sendClientAction(BATCH_ACTION, action);
    }

    public DysonBatchMenuData getWorkbenchData() {
        // Parses the synced JSON on each read; returns null until the server has published
        // anything.
        return workbenchData.isEmpty() ? null : GSON.fromJson(workbenchData, DysonBatchMenuData.class);
    }

    /**
     * Commands have the form verb|arg|arg and are split into at most three parts, so the last
     * argument may itself contain pipes (for example, a catalog filter).
     */
    private void onWorkbenchAction(String action) {
        // Null, oversized or too-frequent actions (fewer than 3 ticks after the last accepted one)
        // are dropped without a reply; only accepted actions move lastActionTick.
        if (!(getPlayer() instanceof ServerPlayer player) || action == null || action.length() > 4112
            || player.f_19797_ - lastActionTick < 3) return;
        lastActionTick = player.f_19797_;
        var node = getNetworkNode();
        var host = terminal.getBlockEntity();
        // Requires that this menu is still the player's open menu, the node is active, the host
        // block entity passes its checks in the player's level, the player is within range of the
        // block centre and has network permission; any failure replies with a network result
        // instead of throwing.
        if (player.f_36096_ != this || !isValidMenu() || !m_6875_(player)
            || !canInteractWithGrid() || node == null || !node.isActive() || host == null || host.m_58901_()
            || terminal.getSide() == null || host.m_58904_() != player.m_9236_()
            || player.m_20275_(host.m_58899_().m_123341_() + 0.5,
            host.m_58899_().m_123342_() + 0.5,
            host.m_58899_().m_123343_() + 0.5) > 64
            || !Platform.hasPermissions(new DimensionalBlockPos(host), player)) {
            publish("result", "network", 0, 1, false, List.of());
            return;
        }
        var grid = node.getGrid();
        if (grid == null) return;
        // Stable id per terminal: dimension, block position and side.
        var terminalId = UUID.nameUUIDFromBytes((player.m_9236_().m_46472_().m_135782_() + "|"
            + host.m_58899_().m_121878_() + "|" + terminal.getSide().m_122411_())
            .getBytes(StandardCharsets.UTF_8));
        // A missing argument throws ArrayIndexOutOfBoundsException and a bad number throws
        // NumberFormatException; both reach the invalid catch below because they extend
        // IndexOutOfBoundsException and IllegalArgumentException.
        var parts = action.split("\\|", 3);
        try {
            switch (parts[0]) {
                // catalog|page|filter, where the filter is optional and takes everything after the
                // second pipe.
                case "catalog" -> catalog(player.m_9236_(), grid, Integer.parseInt(parts[1]),
                    parts.length == 3 ? parts[2] : "");
                case "select" -> {
                    // A stale snapshot means the index may point into a list the client no longer
                    // shows, so the action is ignored with no reply.
                    if (!snapshot.equals(parts[1])) return;
                    selectOutput(options.get(Integer.parseInt(parts[2])));
                }
                case "target" -> {
                    // target|id names an output by resource id instead of by page index and must
                    // have exactly two parts.
                    if (parts.length != 2) throw new IllegalArgumentException("invalid output");
                    selectOutput(BatchItemIdentity.resolve(ResourceLocation.m_135820_(parts[1])));
                }
                case "preview" -> preview(player, grid, parts[1], 0);
                case "materials" -> {
                    // Paging is refused when the grid differs from the one the preview was
                    // computed on.
                    if (preview == null || preview.grid != grid || !snapshot.equals(parts[1])) return;
                    showPreview(Integer.parseInt(parts[2]));
                }
                case "submit" -> {
                    if (preview == null || !snapshot.equals(parts[1])) return;
                    submit(player, grid, terminalId);
                }
                case "orders" -> orders(player, terminalId, Integer.parseInt(parts[1]));
                case "resume", "cancel" -> {
                    if (!snapshot.equals(parts[1])) return;
                    // The index is resolved against the order page last published, so the request
                    // acted on is the one shown at that row.
                    var id = orders.get(Integer.parseInt(parts[2]));
                    var result = parts[0].equals("resume")
                        ? DysonWorkbenchBatchExecutor.resume(player.m_284548_(), grid, getActionSource(), player.m_20148_(), terminalId, id)
                        : DysonWorkbenchBatchExecutor.cancel(player.m_284548_(), grid, getActionSource(), player.m_20148_(), terminalId, id);
                    showResult(result);
                }
                default -> publish("result", "invalid", 0, 1, false, List.of());
            }
        } catch (PlanningFallback | ArithmeticException rejected) {
            publish("result", DysonWorkbenchBatchExecutor.planningFailureStatus(rejected), 0, 1, false, List.of());
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            publish("result", "invalid", 0, 1, false, List.of());
        } catch (IllegalStateException unavailable) {
            publish("result", "network", 0, 1, false, List.of());
        }
    }

    /**
     * Selection and preview are cleared before the support check, so an unsupported output leaves
     * nothing selected when the exception becomes an invalid reply.
     */
    private void selectOutput(AEItemKey output) {
        selected = null;
        preview = null;
        if (!BatchItemIdentity.supported(output)) throw new IllegalArgumentException("unsupported output");
        selected = output;
        publish("selection", "amount", 0, 1, false, List.of(row(selected, "")));
    }

    private void catalog(Level level, IGrid grid, int requestedPage, String filter) {
        // Lowercased with Locale.ROOT so matching does not depend on the server's default locale.
        String query = filter.toLowerCase(Locale.ROOT);
        var filterPattern = DysonPatternProviderMenu.patternSearch(query);
        var matches = List.copyOf(DysonWorkbenchPatterns.loader(level, grid)
            .indexedPatterns(key -> filterPattern.test(key.getReadOnlyStack())));
        int pages = pages(matches);
        // With 12 matches there are 3 pages: a request for page 7 shows page 2 and page -1 shows
        // page 0.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        options = page(matches, page);
        orders = List.of();
        preview = null;
        selected = null;
        publish("catalog", matches.isEmpty() ? "no_patterns" : "select", page, pages, false,
            options.stream()
            .map(key -> row(key, ""))
            .toList());
    }

    private void preview(ServerPlayer player, IGrid grid, String requestedAmount, int requestedPage) {
        if (selected == null) throw new IllegalArgumentException("missing selected item");
        // Parsing comes before the old preview is dropped, so a rejected amount leaves the earlier
        // preview in place.
        var amount = BatchQuantityInput.parse(requestedAmount);
        preview = null;
        if (!grid.getEnergyService().isNetworkPowered()) {
            publish("selection", "power", 0, 1, false, List.of(row(selected, "")));
            return;
        }
        if (!DysonWorkbenchBatchExecutor.hasBatchUnits(grid)) {
            publish("selection", "units", 0, 1, false, List.of(row(selected, "")));
            return;
        }
        // Planning runs against a snapshot of available network stock; each material row carries
        // needed, available, missing and craftable amounts and is marked a shortage when missing
        // is nonzero.
        var stocks = DysonNetworkBatchSources.snapshot(grid, getActionSource());
        var material = DysonWorkbenchBatchExecutor.planMaterials(selected, amount, stocks.available(),
            DysonWorkbenchPatterns.loader(player.m_9236_(), grid));
        var materialRows = material.materials().stream()
            .map(entry -> new DysonBatchMenuData.Row(BatchItemIdentity.token(entry.key()).toString(), "",
            new DysonBatchMenuData.Material(display(entry.needed()), display(entry.available()),
                display(entry.missing()), display(entry.craftable()), !entry.missing().isZero())))
            .toList();
        // Only a complete plan is compiled; an incomplete one is stored as null, which shows the
        // inputs status instead of ready and makes a later submit stale.
        preview = new Preview(UUID.randomUUID(), grid, amount, player.f_19797_,
                material.plan().isComplete() ? material.plan().compile() : null,
                materialRows, new DysonBatchMenuData.Request(
                BatchItemIdentity.token(selected).toString(), requestedAmount));
        showPreview(requestedPage);
    }

    /**
     * Re-pages the stored rows without planning again.
     */
    private void showPreview(int requestedPage) {
        int pages = pages(preview.rows);
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        boolean ready = preview.plan != null;
        publish("preview", ready ? "ready" : "inputs", page, pages, ready,
            page(preview.rows, page), preview.request);
    }

    private void submit(ServerPlayer player, IGrid grid, UUID terminalId) {
        // The preview is taken and cleared first, so one preview can be submitted at most once,
        // whatever the outcome.
        var confirmed = preview;
        preview = null;
        // Stale when the plan was incomplete, the grid changed, or more than 600 ticks passed: for
        // a preview at tick 1000, a submit at 1600 passes and one at 1601 is stale.
        if (confirmed.plan == null || confirmed.grid != grid
            || player.f_19797_ - confirmed.tick > 600) {
            publish("selection", "stale", 0, 1, false, List.of(row(selected, "")));
            return;
        }
        if (!grid.getEnergyService().isNetworkPowered()) {
            publish("selection", "power", 0, 1, false, List.of(row(selected, "")));
            return;
        }
        if (!DysonWorkbenchBatchExecutor.hasBatchUnits(grid)) {
            publish("selection", "units", 0, 1, false, List.of(row(selected, "")));
            return;
        }
        // Plans again against current stock and requires the same input debits and final outputs
        // as the confirmed plan, so the player only commits to the totals they saw.
        var stocks = DysonNetworkBatchSources.snapshot(grid, getActionSource());
        var latest = DysonWorkbenchBatchExecutor.planNewOutput(selected, confirmed.amount,
            stocks.available(), DysonWorkbenchPatterns.loader(player.m_9236_(), grid));
        if (!latest.inputDebits().equals(confirmed.plan.inputDebits())
            || !latest.finalOutputs().equals(confirmed.plan.finalOutputs())) {
            publish("selection", "stale", 0, 1, false, List.of(row(selected, "")));
            return;
        }
        // Runs the fresh plan against the same stock snapshot it was checked with, tagged with the
        // preview id.
        showResult(DysonWorkbenchBatchExecutor.executePrepared(grid, getActionSource(),
            DysonBatchRequestSavedData.get(player.m_284548_()), player.m_20148_(), terminalId,
            confirmed.id, latest, stocks));
    }

    private void orders(ServerPlayer player, UUID terminalId, int requestedPage) {
        // Only the player's pending requests for this terminal are listed.
        var pending = DysonWorkbenchBatchExecutor.pending(player.m_284548_(), player.m_20148_(), terminalId);
        int pages = pages(pending);
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        var visible = page(pending, page);
        orders = visible.stream()
            .map(DysonBatchRequestSavedData.Request::id)
            .toList();
        options = List.of();
        preview = null;
        publish("orders", pending.isEmpty() ? "no_orders" : "orders", page, pages, false,
            visible.stream()
                .map(request -> new DysonBatchMenuData.Row(request.output().toString(),
                    display(request.requested()) + "  ·  " + request.state().name()))
                .toList());
    }

    private void showResult(DysonWorkbenchBatchExecutor.Result result) {
        // A row with the remaining text is added only when the result carries a request id.
        var rows = result.requestId() == null
            ? List.<DysonBatchMenuData.Row>of()
            : List.of(new DysonBatchMenuData.Row("", result.remaining()));
        publish("result", result.status(), 0, 1, false, rows);
    }

    private void publish(String view, String status, int page, int pages, boolean ready,
                         List<DysonBatchMenuData.Row> rows) {
        publish(view, status, page, pages, ready, rows, null);
    }

    private void publish(String view, String status, int page, int pages, boolean ready,
                         List<DysonBatchMenuData.Row> rows, DysonBatchMenuData.Request request) {
        // Every publish replaces the snapshot, invalidating all earlier index- or plan-bearing
        // actions.
        snapshot = UUID.randomUUID().toString();
        workbenchData = GSON.toJson(new DysonBatchMenuData(view, snapshot, status, page, pages, ready,
            rows, request));
    }

    private static DysonBatchMenuData.Row row(AEItemKey key, String text) {
        return new DysonBatchMenuData.Row(BatchItemIdentity.token(key).toString(), text);
    }

    private static String display(CraftingQuantity amount) {
        return NumberUtils.getCompactCraftingAmount(amount.toFluxValue());
    }

    private static int pages(List<?> rows) {
        // Ceiling division with a floor of one page: 0 rows give 1 page, 5 give 1, 6 give 2.
        return Math.max(1, (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
    }

    /**
     * Expects an already clamped page and returns a subList view; for example, page 2 of 12 rows
     * covers indexes 10 and 11.
     */
    private static <T> List<T> page(List<T> rows, int page) {
        int start = page * ROWS_PER_PAGE;
        return rows.subList(start, Math.min(start + ROWS_PER_PAGE, rows.size()));
    }

    /**
     * Keeps the grid, amount and tick a submit is checked against, the compiled plan or null, the
     * material rows, and the request echoed back to the client.
     */
    private record Preview(UUID id, IGrid grid, CraftingQuantity amount, int tick,
                           CompiledWorkbenchPlan<AEItemKey> plan,
                           List<DysonBatchMenuData.Row> rows,
                           DysonBatchMenuData.Request request) {
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // After the base class runs, exact amounts are resynchronized only on calls where the
        // player's tick counter is a multiple of 10.
        if (getPlayer().f_19797_ % 10 == 0) {
            exactAmountSignature = AE2ExactAmountSync.synchronize(this, exactAmountSignature);
        }
    }
}
