/*
 * Holds the client's CPU crafting-order page, the selected CPU and request ids, and the gates
 * around page requests and actions. previousSnapshot and acceptingPages filter stale or
 * unrequested pages. beginAction captures the selected row as a command, then drops the page and
 * waits. A new requestPage is needed before any page is accepted again.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.CpuOrderPage;

final class CpuOrderSelectionState {
    record Action(String snapshotId, String cpuId, String requestId, String action) {
    }

    CpuOrderPage.Response page;
    String selectedCpu = "";
    String selectedId = "";
    /**
     * Id of the last ready page seen. A ready response that repeats it is refused, so an old
     * snapshot is not redisplayed after a request.
     */
    private String previousSnapshot = "";
    /**
     * Cleared after a non-ready response and by unavailable. While cleared, receive refuses every
     * page.
     */
    private boolean acceptingPages = true;
    boolean awaitingPage = true;
    boolean awaitingAction;

    void requestPage(CpuOrderPage.Response baseline) {
        unavailable();
        if (baseline != null && baseline.status().equals("ready")) {
            // The baseline's id overrides the one that unavailable just recorded.
            previousSnapshot = baseline.id();
        }
        acceptingPages = true;
        awaitingPage = true;
    }

    boolean receive(CpuOrderPage.Response response) {
        if (response == null || !acceptingPages || awaitingAction
                || response.status().equals("ready") && response.id().equals(previousSnapshot)
                || response.equals(page)) {
            return false;
        }
        // Replacing one ready page with a different one remembers the old id, so that page cannot
        // return later.
        if (page != null && page.status().equals("ready") && !page.id().equals(response.id())) {
            previousSnapshot = page.id();
        }
        page = response;
        // Every accepted page clears the selection, even if the same row is still listed.
        clearSelection();
        awaitingPage = false;
        if (!response.status().equals("ready")) {
            acceptingPages = false;
        }
        return true;
    }

    boolean select(String cpuId, String requestId) {
        if (awaitingPage || awaitingAction || page == null || !page.status().equals("ready")
                || page.rows().stream()
                        .noneMatch(row -> row.cpu().equals(cpuId) && row.id().equals(requestId))) {
            return false;
        }
        selectedCpu = cpuId;
        selectedId = requestId;
        return true;
    }

    CpuOrderPage.Row selected() {
        return page == null ? null : page.rows().stream()
                .filter(row -> row.cpu().equals(selectedCpu) && row.id().equals(selectedId))
                .findFirst().orElse(null);
    }

    boolean canAct(String action) {
        var row = selected();
        // A non-null row implies page is non-null, so the status check below cannot see null.
        if (awaitingPage || awaitingAction || row == null || !page.status().equals("ready")) {
            return false;
        }
        // Unknown action strings are never allowed.
        return switch (action) {
            case "pause" -> !row.suspended();
            case "resume" -> row.suspended();
            case "cancel" -> row.cancellable();
            default -> false;
        };
    }

    Action beginAction(String action) {
        if (!canAct(action)) {
            return null;
        }
        var row = selected();
        // The command is built before unavailable wipes page and the selection it reads from.
        var command = new Action(page.id(), row.cpu(), row.id(), action);
        // unavailable also clears acceptingPages, so after an action no page is accepted until
        // requestPage runs again.
        unavailable();
        awaitingAction = true;
        return command;
    }

    void clearSelection() {
        selectedCpu = "";
        selectedId = "";
    }

    void unavailable() {
        if (page != null && page.status().equals("ready")) {
            previousSnapshot = page.id();
        }
        page = null;
        clearSelection();
        acceptingPages = false;
        awaitingPage = false;
        awaitingAction = false;
    }
}
