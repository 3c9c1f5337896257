/*
 * Tracks the cooking-order page shown on the client, the selected row id, and whether a page or an
 * order action is pending. beginPageRequest clears everything and waits for a page. receive
 * accepts or rejects responses and carries the selection over. select, canAct and beginAction are
 * all refused while either wait flag is set. finishAction clears the action wait; until then,
 * incoming pages are ignored.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.CookingOrderPage;
import com.tortevio.dysoncubeprojectaddon.world.OreProcessingOrderJournal;

import java.util.UUID;

final class CookingOrdersSelection {
    enum Action {RESUME, CANCEL}

    private CookingOrderPage.Response page;
    private String selectedId = "";
    private boolean awaitingPage = true;
    private boolean awaitingAction;

    void beginPageRequest() {
        page = null;
        selectedId = "";
        awaitingPage = true;
        awaitingAction = false;
    }

    boolean receive(CookingOrderPage.Response response) {
        // Rejects responses that arrive during an action, null responses or null rows, ready pages
        // whose id is not a valid UUID, and unrequested repeats of the page already held.
        if (awaitingAction
                || response == null
                || response.rows() == null
                || response.status().equals("ready") && !validId(response.id())
                || !awaitingPage && response.equals(page)) {
            return false;
        }
        var requested = awaitingPage;
        var previousId = selectedId;
        page = response;
        awaitingPage = false;
        selectedId = "";
        // The previous selection survives if its id is still on a ready page. The first row is
        // auto-selected only for a requested page, so an unrequested refresh that drops the
        // selected row leaves nothing selected.
        if (response.status().equals("ready")
                && response.rows().stream().anyMatch(row -> row.id().equals(previousId))) {
            selectedId = previousId;
        } else if (requested && response.status().equals("ready") && !response.rows().isEmpty()) {
            selectedId = response.rows().get(0).id();
        }
        return true;
    }

    void unavailable() {
        page = null;
        selectedId = "";
        awaitingPage = false;
        awaitingAction = false;
    }

    boolean select(String id) {
        if (awaitingPage || awaitingAction || page == null || !page.status().equals("ready") || id == null) {
            return false;
        }
        var present = page.rows().stream().anyMatch(row -> row.id().equals(id));
        if (present) {
            selectedId = id;
        }
        return present;
    }

    /**
     * Needs a connection, no pending page or action, and a ready page with a valid id. The
     * selected row's state must also name a pending journal stage.
     */
    boolean canAct(Action action, boolean connected) {
        var row = selected();
        if (!connected || awaitingPage || awaitingAction || page == null || row == null
                || !page.status().equals("ready") || !validId(page.id())) {
            return false;
        }
        OreProcessingOrderJournal.Stage stage;
        try {
            // A state string that names no Stage constant makes valueOf throw, which disables both
            // actions.
            stage = OreProcessingOrderJournal.Stage.valueOf(row.state());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        if (!stage.pending()) {
            return false;
        }
        // RESUME is allowed for every pending stage except NEEDS_REVIEW. CANCEL is allowed only in
        // PREPARED or ACQUIRING.
        return switch (action) {
            case RESUME -> stage != OreProcessingOrderJournal.Stage.NEEDS_REVIEW;
            case CANCEL -> stage == OreProcessingOrderJournal.Stage.PREPARED
                    || stage == OreProcessingOrderJournal.Stage.ACQUIRING;
        };
    }

    boolean beginAction(Action action, boolean connected) {
        if (!canAct(action, connected)) {
            return false;
        }
        // Setting this flag makes receive, select and canAct refuse until finishAction runs.
        awaitingAction = true;
        return true;
    }

    void finishAction() {
        awaitingAction = false;
    }

    CookingOrderPage.Response page() {
        return page;
    }

    CookingOrderPage.Row selected() {
        // An empty selectedId means no selection. A selected id that is no longer on the page also
        // yields null.
        if (page == null || selectedId.isEmpty()) {
            return null;
        }
        return page.rows().stream()
                .filter(row -> row.id().equals(selectedId))
                .findFirst()
                .orElse(null);
    }

    boolean awaitingPage() {
        return awaitingPage;
    }

    boolean awaitingAction() {
        return awaitingAction;
    }

    String selectedId() {
        return selectedId;
    }

    // Accepts only canonical, non-nil UUID strings.
    private static boolean validId(String value) {
        // The length check rejects short forms before parsing, and the toString round-trip rejects
        // any spelling that differs from the lowercase canonical form.
        if (value == null || value.length() != 36) return false;
        try {
            var id = UUID.fromString(value);
            return id.toString().equals(value)
                    && (id.getMostSignificantBits() != 0L || id.getLeastSignificantBits() != 0L);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
