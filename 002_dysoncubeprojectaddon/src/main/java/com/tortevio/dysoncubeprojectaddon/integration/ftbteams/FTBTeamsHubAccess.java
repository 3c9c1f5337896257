/*
 * Decides whether a player may use a hub that another player owns. The owner always may; anyone
 * else may only when FTB Teams is loaded and both players are in the same team with at least
 * member rank. The FTB Teams methods are looked up by reflection once, when Bridge is first
 * touched, and cached in a static final field. If that lookup fails, the field stays null for the
 * rest of the session and every later non-owner check returns false.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ftbteams;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraftforge.fml.ModList;

public final class FTBTeamsHubAccess {
    private static final String API = "dev.ftb.mods.ftbteams.api.";

    private FTBTeamsHubAccess() {
    }

    public static boolean canAccess(UUID player, UUID owner) {
        if (player == null || owner == null) {
            return false;
        }
        if (owner.equals(player)) {
            return true;
        }
        // This check comes before any use of Bridge, so the reflective lookup never runs while the
        // mod is absent.
        if (!ModList.get().isLoaded("ftbteams")) {
            return false;
        }
        return Bridge.METHODS != null && Bridge.METHODS.isTeamMember(player, owner);
    }

    private static final class Bridge {
        private static final Methods METHODS = Methods.load();
    }

    private record Methods(
            Method api,
            Method isLoaded,
            Method manager,
            Method teamOf,
            Method teamId,
            Method rank,
            Method isMember
    ) {
        static Methods load() {
            try {
                // Any missing class or method makes load return null rather than a partly filled
                // record.
                Class<?> root = Class.forName(API + "FTBTeamsAPI");
                Class<?> access = Class.forName(API + "FTBTeamsAPI$API");
                Class<?> teamManager = Class.forName(API + "TeamManager");
                Class<?> team = Class.forName(API + "Team");
                Class<?> teamRank = Class.forName(API + "TeamRank");
                return new Methods(
                        root.getMethod("api"),
                        access.getMethod("isManagerLoaded"),
                        access.getMethod("getManager"),
                        teamManager.getMethod("getTeamForPlayerID", UUID.class),
                        team.getMethod("getId"),
                        team.getMethod("getRankForPlayer", UUID.class),
                        teamRank.getMethod("isMemberOrBetter")
                );
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return null;
            }
        }

        boolean isTeamMember(UUID player, UUID owner) {
            try {
                Object service = api.invoke(null);
                // The manager must report itself loaded; until then no team data is read and
                // access is refused.
                if (service == null || !Boolean.TRUE.equals(isLoaded.invoke(service))) {
                    return false;
                }
                Object teamManager = manager.invoke(service);
                @SuppressWarnings("unchecked")
                Optional<Object> ownerTeam = (Optional<Object>) teamOf.invoke(teamManager, owner);
                @SuppressWarnings("unchecked")
                Optional<Object> playerTeam = (Optional<Object>) teamOf.invoke(teamManager, player);
                if (ownerTeam.isEmpty() || playerTeam.isEmpty()) {
                    return false;
                }
                Object shared = ownerTeam.get();
                // Matching team ids are not enough: the owner and the player must each hold a rank
                // in that team that passes isMemberOrBetter, so a player whose rank fails that
                // check is refused.
                return teamId.invoke(shared).equals(teamId.invoke(playerTeam.get()))
                        && Boolean.TRUE.equals(isMember.invoke(rank.invoke(shared, owner)))
                        && Boolean.TRUE.equals(isMember.invoke(rank.invoke(shared, player)));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                // A null Optional, a null team id or any failing call ends up here and denies
                // access.
                return false;
            }
        }
    }
}
