/*
 * Caches one cooking-processing preview: the request id, output and amount strings, owner,
 * terminal, grid, creation tick, the Plan and its catalog choices. remember stores these only
 * after they pass its checks. plan and select both go through matches, so a cached result is
 * returned only for the same request, player, terminal and grid object within MAX_AGE_TICKS of
 * creation. clear drops everything.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGrid;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class CookingProcessingPreviewSession {
    /**
     * 100 ticks, which is five seconds at 20 ticks per second.
     */
    static final int MAX_AGE_TICKS = 5 * 20;

    private String id = "";
    private String output = "";
    private String amount = "";
    private UUID owner;
    private UUID terminal;
    private IGrid grid;
    private int tick;
    private CookingProcessingPlanPage.Plan plan;
    private List<CookingProcessingCatalog.Choice> choices = List.of();

    /**
     * A null plan means nothing is stored. now >= tick rejects a clock that went backwards, and
     * the long subtraction avoids int overflow; a preview made at tick 1000 matches from 1000
     * through 1100 and fails at 1101. The grid is compared by identity.
     */
    boolean matches(String id, String output, String amount, UUID owner, UUID terminal,
                    IGrid grid, int now) {
        return plan != null && this.id.equals(id) && this.output.equals(output)
                && this.amount.equals(amount) && Objects.equals(this.owner, owner)
                && Objects.equals(this.terminal, terminal)
                && this.grid == grid && now >= tick && (long) now - tick <= MAX_AGE_TICKS;
    }

    /**
     * Returns false and keeps the previous state if id is not a canonical lowercase UUID string or
     * any other argument is null.
     */
    boolean remember(String id, String output, String amount, UUID owner, UUID terminal,
                     IGrid grid, int tick, CookingProcessingPlanPage.Plan plan,
                     List<CookingProcessingCatalog.Choice> choices) {
        try {
            var parsed = UUID.fromString(id);
            if (!parsed.toString().equals(id) || output == null || amount == null || owner == null
                    || terminal == null || grid == null
                    || plan == null || choices == null) {
                return false;
            }
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        this.id = id;
        this.output = output;
        this.amount = amount;
        this.owner = owner;
        this.terminal = terminal;
        this.grid = grid;
        this.tick = tick;
        this.plan = plan;
        // Copied so later changes to the caller's list cannot alter the stored choices.
        this.choices = List.copyOf(choices);
        return true;
    }

    CookingProcessingPlanPage.Plan plan(String id, String output, String amount, UUID owner,
                                        UUID terminal, IGrid grid, int now) {
        return matches(id, output, amount, owner, terminal, grid, now) ? plan : null;
    }

    /**
     * The choice must also be a canonical UUID string; the first stored choice with that id is
     * returned, otherwise null.
     */
    CookingProcessingCatalog.Choice select(String id, String output, String amount, String choice,
                                           UUID owner, UUID terminal, IGrid grid, int now) {
        if (!matches(id, output, amount, owner, terminal, grid, now) || choice == null) {
            return null;
        }
        try {
            var choiceId = UUID.fromString(choice);
            if (!choiceId.toString().equals(choice)) {
                return null;
            }
            return choices.stream()
                    .filter(candidate -> candidate.id().equals(choiceId))
                    .findFirst()
                    .orElse(null);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * tick is left as is; with plan null, matches fails regardless of its value.
     */
    void clear() {
        id = "";
        output = "";
        amount = "";
        owner = null;
        terminal = null;
        grid = null;
        plan = null;
        choices = List.of();
    }
}
