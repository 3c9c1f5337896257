/*
 * Remembers one viewer's order page, so repeated requests can reuse the last encoded JSON and a
 * later selection can be checked against what was shown. page must run first: it sets the context,
 * the snapshot id and the open flag that select requires. select accepts only the current snapshot
 * id within MAX_AGE_TICKS of the last page call. invalidate drops the shown data but keeps the
 * context; clear resets everything.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGrid;

import com.tortevio.dysoncubeprojectaddon.world.DysonBatchRequestSavedData;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class BatchOrderSession {
    public static final int MAX_AGE_TICKS = 100;

    private DysonBatchRequestSavedData journal;
    private UUID owner;
    private UUID terminal;
    private IGrid grid;
    private String snapshotId = "";
    /**
     * visible holds the requests on the shown page and drives snapshot ids and select. listed
     * holds the whole pending list and only decides whether the cached page can be reused.
     */
    private List<DysonBatchRequestSavedData.Request> visible = List.of();
    private List<DysonBatchRequestSavedData.Request> listed = List.of();
    private String encodedPage = "";
    private int page;
    private int refreshedAt;
    private boolean open;

    public String page(
            DysonBatchRequestSavedData journal,
            UUID owner,
            UUID terminal,
            IGrid grid,
            int requestedPage,
            int tick
    ) {
        if (journal == null
                || owner == null
                || terminal == null
                || grid == null
                || requestedPage < 0) {
            clear();
            return BatchOrderPage.error("invalid");
        }

        List<DysonBatchRequestSavedData.Request> pending = journal.pending(
                owner,
                terminal
        );
        // Unchanged context and pending list: reuse the cached page and only refresh its age.
        if (this.journal == journal
                && owner.equals(this.owner)
                && terminal.equals(this.terminal)
                && this.grid == grid
                && page == requestedPage
                && listed.equals(pending)
                && !snapshotId.isEmpty()) {
            // Refreshing the tick extends the window in which select accepts this snapshot.
            refreshedAt = tick;
            return encodedPage;
        }

        // Also reached when only the requested page differs from the stored page, which is already
        // clamped. After page 5 was clamped to 2, asking for 5 again rebuilds the page, but the
        // snapshot id is kept because the shown page and requests match.
        BatchOrderPage.View view =
                BatchOrderPage.prepare(pending, requestedPage);
        // A new snapshot id is issued only when the visible selection changes.
        if (this.journal != journal
                || !owner.equals(this.owner)
                || !terminal.equals(this.terminal)
                || this.grid != grid
                || page != view.page()
                || !visible.equals(view.requests())
                || snapshotId.isEmpty()) {
            snapshotId = UUID.randomUUID().toString();
        }
        this.journal = journal;
        this.owner = owner;
        this.terminal = terminal;
        this.grid = grid;
        visible = view.requests();
        listed = pending;
        this.page = view.page();
        refreshedAt = tick;
        open = true;
        encodedPage = BatchOrderPage.encode(snapshotId, view);
        return encodedPage;
    }

    public DysonBatchRequestSavedData.Request select(
            String snapshotId,
            UUID requestId,
            DysonBatchRequestSavedData journal,
            UUID owner,
            UUID terminal,
            IGrid grid,
            int tick
    ) {
        // The long cast keeps the age subtraction from overflowing. With refreshedAt 1000, ticks
        // 1000 through 1100 pass, while 1101 and any tick before 1000 fail.
        if (!open
                || snapshotId == null
                || !snapshotId.equals(this.snapshotId)
                || requestId == null
                || journal == null
                || this.journal != journal
                || !Objects.equals(owner, this.owner)
                || !Objects.equals(terminal, this.terminal)
                || grid == null
                || this.grid != grid
                || tick < refreshedAt
                || tick - (long) refreshedAt > MAX_AGE_TICKS) {
            return null;
        }
        // Re-reads the request so that ownership, terminal and pending state are checked as they
        // are now, not as they were shown.
        DysonBatchRequestSavedData.Request current = journal.get(requestId);
        if (current == null
                || !current.owner().equals(owner)
                || !current.terminal().equals(terminal)
                || !current.state().pending()) {
            return null;
        }
        // Returns the shown copy only if it still equals the journal's entry, so a request that
        // changed since the page was built yields null.
        return visible.stream()
                .filter(current::equals)
                .findFirst()
                .orElse(null);
    }

    public boolean isOpen() {
        return open;
    }

    public int page() {
        return page;
    }

    void invalidate() {
        // With visible emptied, select returns null even for the empty snapshot id, and the next
        // page call issues a fresh id.
        snapshotId = "";
        visible = List.of();
        listed = List.of();
        encodedPage = "";
    }

    public void clear() {
        invalidate();
        journal = null;
        owner = null;
        terminal = null;
        grid = null;
        page = 0;
        open = false;
    }
}
