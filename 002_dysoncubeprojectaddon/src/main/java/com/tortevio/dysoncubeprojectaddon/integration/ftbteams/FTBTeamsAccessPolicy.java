package com.tortevio.dysoncubeprojectaddon.integration.ftbteams;

import java.util.UUID;

/// Small pure access policy used by the optional FTB Teams integration.
public final class FTBTeamsAccessPolicy {
    private FTBTeamsAccessPolicy() {
    }

    /// Allows the owner, or two members of the same team.
    ///
    /// A missing owner/player is a fail-closed case.
    public static boolean allows(final UUID owner, final UUID player,
                                 final boolean sameTeam, final boolean ownerIsMember,
                                 final boolean playerIsMember) {
        // Team access needs all three flags together, so sameTeam alone never grants access to
        // someone outside a team.
        return owner != null && player != null
                && (owner.equals(player) || sameTeam && ownerIsMember && playerIsMember);
    }
}
