/*
 * Builds paged listings of the orders running on a grid's multi-crafting CPUs for one owner and
 * terminal, and applies pause, resume or cancel to an order picked from the last listing. page
 * scans the grid, gives each CPU a random UUID that lasts for the session, sorts and slices the
 * rows, and stores the visible slice under a snapshot id. act accepts only that snapshot id, and
 * only within MAX_AGE_TICKS of the refresh. It re-checks the CPU and order against the live grid
 * and consumes the snapshot before acting, so each listing allows one action. A page call for a
 * different grid, owner or terminal discards the session state.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGrid;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class CpuOrderSession {
    /**
     * Ticks after a page refresh during which act still accepts the snapshot: with refreshedAt
     * 200, tick 300 passes and tick 301 is stale.
     */
    public static final int MAX_AGE_TICKS = 100;
    private static final int MAX_SCANNED_CPUS = 512;
    private static final int MAX_LISTED_ORDERS = 4096;

    /**
     * Keyed by object identity, so a cluster instance keeps the same UUID across refreshes until
     * it leaves the grid's CPU set or the session clears; rows carry only these UUIDs, never the
     * cluster.
     */
    private final Map<CraftingCPUCluster, UUID> identities = new IdentityHashMap<>();
    private IGrid grid;
    private UUID owner, terminal;
    private String snapshotId = "";
    private List<Entry> visible = List.of();
    private int page, refreshedAt;
    private boolean open;

    public String page(IGrid grid, UUID owner, UUID terminal, int requestedPage, int tick) {
        // Missing context or a negative page resets the session, so no earlier snapshot survives a
        // failed request.
        if (grid == null || owner == null || terminal == null || requestedPage < 0) {
            clear(); return CpuOrderPage.error("network");
        }
        if (this.grid != grid || !Objects.equals(this.owner, owner) || !Objects.equals(this.terminal, terminal)) clear();
        this.grid = grid; this.owner = owner; this.terminal = terminal;
        var all = new ArrayList<Entry>();
        var cpus = grid.getCraftingService().getCpus();
        // Drops identities of CPUs the grid no longer reports, so the map never outgrows the live
        // CPU set.
        identities.keySet().removeIf(cpu -> !cpus.contains(cpu));
        int scanned = 0;
        for (var candidate : cpus) {
            // Every candidate is counted, skipped ones included, so the 513th CPU aborts the whole
            // listing with a limit error instead of showing a partial list.
            if (++scanned > MAX_SCANNED_CPUS) return limit();
            if (!(candidate instanceof CraftingCPUCluster cpu) || !cpu.isActive()
                    || cpu.isDestroyed() || cpu.getGrid() != grid
                    || !(cpu.craftingLogic instanceof DysonMultiCraftingCpuLogic logic)) continue;
            UUID identity = identities.computeIfAbsent(cpu, ignored -> UUID.randomUUID());
            for (var order : logic.orders()) {
                // Checked before adding, so exactly 4096 rows are allowed and a 4097th order
                // fails.
                if (all.size() == MAX_LISTED_ORDERS) return limit();
                var name = cpu.getName();
                String cpuName = name == null || name.getString().isBlank() ? "CPU" : name.getString();
                var row = new CpuOrderPage.Row(identity.toString(), order.id().toString(), cpuName,
                        order.output().what().getDisplayName().getString(),
                        BatchPlanPreview.count(order.amount()), order.suspended(), order.cancellable());
                all.add(new Entry(cpu, logic, order, row));
            }
        }
        // Sorted by the CPU's session UUID, not its display name, then by order id, which keeps
        // rows in a stable order across refreshes while identities persist.
        all.sort(Comparator.comparing((Entry entry) -> entry.row().cpu()).thenComparing(entry -> entry.row().id()));
        // Six orders per page.
        int pages = Math.max(1, (all.size() + CpuOrderPage.PAGE_SIZE - 1) / CpuOrderPage.PAGE_SIZE);
        // Requests past the end clamp to the last page, so page 9 of 3 pages shows page index 2.
        int selectedPage = Math.min(requestedPage, pages - 1);
        int first = selectedPage * CpuOrderPage.PAGE_SIZE;
        var selected = List.copyOf(all.subList(first, Math.min(all.size(), first + CpuOrderPage.PAGE_SIZE)));
        // A new snapshot id is made only when the shown page or its entries changed, so refreshing
        // unchanged rows keeps the id a client already holds.
        if (snapshotId.isEmpty() || page != selectedPage || !visible.equals(selected)) snapshotId = UUID.randomUUID().toString();
        String encoded;
        try {
            encoded = CpuOrderPage.encode(snapshotId, selectedPage, pages, all.size(),
                    selected.stream().map(Entry::row).toList());
        } catch (IllegalArgumentException oversized) {
            return limit();
        }
        this.grid = grid; this.owner = owner; this.terminal = terminal;
        // State is committed only after encoding succeeds, which marks the session open for act.
        visible = selected; page = selectedPage; refreshedAt = tick; open = true; return encoded;
    }

    public String act(String snapshot, UUID cpu, UUID request, String action, IGrid grid,
            UUID owner, UUID terminal, int tick) {
        // Unknown actions are rejected before any session check and leave the snapshot intact.
        if (action == null || !List.of("pause", "resume", "cancel").contains(action)) return "invalid";
        // The long cast keeps the age subtraction from overflowing; a tick earlier than the
        // refresh also counts as stale.
        if (!open || snapshot == null || snapshot.isEmpty() || !snapshot.equals(snapshotId)
                || this.grid != grid || grid == null || !Objects.equals(this.owner, owner)
                || !Objects.equals(this.terminal, terminal)
                || tick < refreshedAt || (long) tick - refreshedAt > MAX_AGE_TICKS) return "stale_order";
        // Only entries on the visible page can be acted on, matched by the session CPU UUID and
        // the order id.
        var selected = visible.stream()
                .filter(entry -> entry.row().cpu().equals(String.valueOf(cpu)) && entry.order().id().equals(request))
                .findFirst().orElse(null);
        // Re-validates against the live grid, since the CPU may have been destroyed, moved or
        // given different logic, or the order may have left the list, after the page was built.
        if (selected == null || !selected.cpu().isActive() || selected.cpu().isDestroyed()
                || selected.cpu().getGrid() != grid || selected.cpu().craftingLogic != selected.logic()
                || !grid.getCraftingService().getCpus().contains(selected.cpu())
                || selected.logic().orders().stream().noneMatch(selected.order()::equals)) return "stale_order";
        // An action that would not change the order's state is reported stale and not attempted.
        if (action.equals("cancel") && !selected.order().cancellable()
                || action.equals("pause") && selected.order().suspended()
                || action.equals("resume") && !selected.order().suspended()) return "stale_order";
        // Consumed before the action runs, so the same snapshot can't drive a second action even
        // if this one fails; the client must fetch a fresh page.
        invalidate();
        boolean changed = action.equals("cancel") ? selected.logic().cancel(request)
                : selected.logic().setSuspended(request, action.equals("pause"));
        return changed ? "updated" : "stale_order";
    }

    private String limit() { clear(); return CpuOrderPage.error("limit"); }
    public boolean isOpen() { return open; }
    public int page() { return page; }
    void invalidate() { snapshotId = ""; visible = List.of(); }
    /**
     * Also forgets CPU identities, so after a clear the same CPUs receive new UUIDs.
     */
    public void clear() { invalidate(); identities.clear(); grid = null; owner = terminal = null; page = 0; open = false; }

    /**
     * Keeps the live cluster, logic and order beside the encoded row, so act can check them
     * without rescanning.
     */
    private record Entry(CraftingCPUCluster cpu, DysonMultiCraftingCpuLogic logic,
            DysonMultiCraftingCpuLogic.Order order, CpuOrderPage.Row row) {}
}
