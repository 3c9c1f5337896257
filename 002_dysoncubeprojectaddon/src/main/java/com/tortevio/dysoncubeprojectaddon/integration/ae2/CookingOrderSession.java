/*
 * Holds the single paged view of one owner's and terminal's pending journal orders that an ME
 * terminal may act on. page() checks its inputs, then either re-serves the cached encoded page
 * when nothing relevant changed or asks CookingOrderPage to prepare and encode a fresh one,
 * minting a new random snapshot id only when the binding or the shown orders differ. select()
 * resolves an order only for a caller that presents the current snapshot id within MAX_AGE_TICKS
 * of the last page call, and only while the live journal entry still equals the shown copy. Every
 * method is synchronized over the same fields.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGrid;

import com.tortevio.dysoncubeprojectaddon.world.OreProcessingOrderJournal;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** One server-owned, bounded snapshot visible to exactly one ME terminal. */
public final class CookingOrderSession {
    /**
     * Age window for select, counted from the last page call: 20 * 5 = 100 ticks.
     */
    public static final int MAX_AGE_TICKS = 20 * 5;

    private OreProcessingOrderJournal journal;
    private UUID owner;
    private UUID terminal;
    private IGrid grid;
    /**
     * Empty means no live snapshot, so the page() fast path is skipped and select rejects every
     * id.
     */
    private String snapshotId = "";
    /**
     * Orders on the page currently shown, the only ones select can return.
     */
    private List<OreProcessingOrderJournal.Order> visible = List.of();
    /**
     * Full pending list the page was built from, compared on each call to notice journal changes
     * anywhere, not just on this page.
     */
    private List<OreProcessingOrderJournal.Order> listed = List.of();
    private String encodedPage = "";
    private int page;
    /**
     * Tick of the most recent page call, which starts select's age window.
     */
    private int refreshedAt;
    private boolean open;

    public synchronized String page(OreProcessingOrderJournal journal, UUID owner, UUID terminal,
                                    IGrid grid, int requested, int tick) {
        // Every failure path clears the whole session, so a snapshot shown before an error can no
        // longer be selected.
        if (journal == null || owner == null || terminal == null || requested < 0) {
            clear();
            return CookingOrderPage.error("invalid");
        }
        if (grid == null) {
            clear();
            return CookingOrderPage.error("network");
        }
        if (!journal.isWritable()) {
            clear();
            return CookingOrderPage.error("invalid");
        }
        List<OreProcessingOrderJournal.Order> pending = journal.pending(owner, terminal);
        // Fast path when binding, page number and full pending list are unchanged: the cached
        // encoding is returned as is and only the age window restarts. A request whose page
        // prepare resolves to a different number never takes this path, because page holds
        // view.page() rather than requested.
        if (open && this.journal == journal && owner.equals(this.owner)
                && terminal.equals(this.terminal) && this.grid == grid
                && page == requested && listed.equals(pending) && !snapshotId.isEmpty()) {
            refreshedAt = tick;
            return encodedPage;
        }
        try {
            CookingOrderPage.View view = CookingOrderPage.prepare(pending, owner, terminal, requested);
            // The snapshot id survives when only orders off this page changed. Example: an order
            // added on page 2 while page 0 is shown leaves visible equal, so the old id stays and
            // a select in flight still works.
            if (this.journal != journal || !owner.equals(this.owner)
                    || !terminal.equals(this.terminal) || this.grid != grid
                    || page != view.page() || !visible.equals(view.orders())
                    || snapshotId.isEmpty()) {
                snapshotId = UUID.randomUUID().toString();
            }
            this.journal = journal;
            this.owner = owner;
            this.terminal = terminal;
            this.grid = grid;
            visible = view.orders();
            listed = pending;
            page = view.page();
            refreshedAt = tick;
            open = true;
            encodedPage = CookingOrderPage.encode(snapshotId, view);
            return encodedPage;
        } catch (RuntimeException invalid) {
            clear();
            return CookingOrderPage.error("invalid");
        }
    }

    public synchronized OreProcessingOrderJournal.Order select(String snapshotId, UUID id,
                                                               OreProcessingOrderJournal journal,
                                                               UUID owner, UUID terminal,
                                                               IGrid grid, int tick) {
        // Besides matching the stored binding, the tick must lie in [refreshedAt, refreshedAt +
        // 100]: with refreshedAt 200, tick 300 passes, 301 and 199 fail. The long cast keeps the
        // subtraction from overflowing int.
        if (!open || snapshotId == null || !snapshotId.equals(this.snapshotId)
                || id == null || journal == null || !journal.isWritable()
                || this.journal != journal
                || !Objects.equals(owner, this.owner)
                || !Objects.equals(terminal, this.terminal)
                || grid == null || this.grid != grid
                || tick < refreshedAt || (long) tick - refreshedAt > MAX_AGE_TICKS) {
            return null;
        }
        // Re-reads the live entry so an order that changed owner or terminal, or left the pending
        // stage, is refused even though it is still on the page.
        OreProcessingOrderJournal.Order current = journal.get(id);
        if (current == null || !current.owner().equals(owner)
                || !current.terminal().equals(terminal) || !current.stage().pending()) return null;
        // Returns the snapshot's copy only when it equals the live entry, so any edit made after
        // the page was shown yields null.
        return visible.stream().filter(order -> order.id().equals(id) && order.equals(current))
                .findFirst().orElse(null);
    }

    public synchronized boolean isOpen() { return open; }
    public synchronized int page() { return page; }

    /**
     * Drops the snapshot but keeps binding, page and open, so the next page call must mint a new
     * id and every select fails until then.
     */
    public synchronized void invalidate() {
        snapshotId = "";
        visible = List.of();
        listed = List.of();
        encodedPage = "";
    }

    /**
     * Full reset; unlike invalidate, the next page call cannot match the old binding.
     */
    public synchronized void clear() {
        invalidate();
        journal = null;
        owner = null;
        terminal = null;
        grid = null;
        page = 0;
        open = false;
    }
}
